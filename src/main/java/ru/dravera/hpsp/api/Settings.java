/*
 * Holds ioErrorLimit, a package-visible constant of 3 for the api package.
 */
package ru.dravera.hpsp.api;

public class Settings
{
    static final int ioErrorLimit = 3;
}
