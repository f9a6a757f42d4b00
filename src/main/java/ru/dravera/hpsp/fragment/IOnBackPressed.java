/*
 * Lets a fragment take the back key and return a boolean result.
 */
package ru.dravera.hpsp.fragment;

public interface IOnBackPressed {
    boolean onBackPressed();
}
