/*
 * Holds a user's subscription status, read by Gson from the subscription_is_active and
 * subscription_end JSON fields.
 */
package ru.dravera.hpsp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfoResponse implements Serializable {
    @Expose
    @SerializedName("subscription_is_active")
    private final boolean subscriptionIsActive;

    @Expose
    @SerializedName("subscription_end")
    private final String subscriptionEnd;


    /**
     * Defaults (inactive, no end) remain when a response lacks these fields; Gson overwrites the
     * fields that are present.
     */
    public UserInfoResponse() {
        this.subscriptionIsActive = false;
        this.subscriptionEnd = null;
    }

    public boolean isSubscriptionActive() {
        return subscriptionIsActive;
    }

    public String getSubscriptionEnd() {
        return subscriptionEnd;
    }

}
