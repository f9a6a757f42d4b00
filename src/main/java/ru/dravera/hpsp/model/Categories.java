/*
 * Holds a category's id and title. Both are set once by the constructor and only read afterwards,
 * since there are no setters.
 */
package ru.dravera.hpsp.model;

/**
 * One row of the categories table.
 */
public class Categories {
    private int id;
    private String title;

    public Categories(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
