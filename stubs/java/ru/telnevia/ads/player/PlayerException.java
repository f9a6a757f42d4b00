package ru.telnevia.ads.player;

/**
 * Stand-in for the ad and statistics library's player error (that library and its server are not
 * here): a MediaPlayer error that PlayMusicServices reports.
 */
public final class PlayerException extends Exception {
    public PlayerException(String message) {
        super(message);
    }
}
