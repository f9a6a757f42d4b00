-- Seed run by DatabaseHandler.onCreate after its own tables exist: one whole statement per line.
-- Course categories; course.categories_id defaults to 7.
CREATE TABLE categories (_id INTEGER PRIMARY KEY, title TEXT);
INSERT INTO categories (_id, title) VALUES (1, 'Нервная система');
INSERT INTO categories (_id, title) VALUES (2, 'Сердце и сосуды');
INSERT INTO categories (_id, title) VALUES (3, 'Органы дыхания');
INSERT INTO categories (_id, title) VALUES (4, 'Пищеварение');
INSERT INTO categories (_id, title) VALUES (5, 'Опорно-двигательный аппарат');
INSERT INTO categories (_id, title) VALUES (6, 'Иммунитет');
INSERT INTO categories (_id, title) VALUES (7, 'Прочее');
