/*
 * Interface with one query, which returns every category.
 */
package ru.dravera.hpsp.database;

import java.util.List;

import ru.dravera.hpsp.model.Categories;

public interface IDatebaseHandler {

    List<Categories> getAllCategories();

}
