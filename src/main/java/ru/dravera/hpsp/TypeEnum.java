/*
 * Lists eight kinds, from EDITOR and ALARM through PLAYER and SETTINGS.
 */
package ru.dravera.hpsp;

public enum TypeEnum {
    EDITOR,
    ALARM,
    PLAY_CATEGORIES,
    PLAY_LIST,
    PLAY_LIST_FULL,
    SHOW_GROUP,
    PLAYER,
    SETTINGS
}
