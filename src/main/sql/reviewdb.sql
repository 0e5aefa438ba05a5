-- Review database asset (reviews.db), schema version 6, shipped empty.
PRAGMA user_version = 6;
CREATE TABLE review (review_id INTEGER PRIMARY KEY AUTOINCREMENT, level1 TEXT, level2 TEXT, level3 TEXT DEFAULT ' ', review_date TEXT, image TEXT DEFAULT ' ', external_image INTEGER DEFAULT 0, tid INTEGER DEFAULT 0);
CREATE TABLE review_facades (rf_id INTEGER PRIMARY KEY AUTOINCREMENT, review_id INTEGER NOT NULL, orig_facade_id INTEGER NOT NULL, name TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 0, seq INTEGER NOT NULL DEFAULT 9);
CREATE TABLE review_text (rf_id INTEGER NOT NULL, rf_seq INTEGER NOT NULL, review_id INTEGER NOT NULL, type INTEGER NOT NULL, rf_feature_id INTEGER, inventory_id INTEGER, subheading TEXT, rf_parent_seq INTEGER NOT NULL DEFAULT -1, rf_parent_applies_if_yes INTEGER NOT NULL DEFAULT 0, question TEXT, help_text TEXT, response INTEGER NOT NULL DEFAULT 0, comment TEXT, required_to_fix INTEGER DEFAULT 0, PRIMARY KEY (rf_id, rf_seq));
CREATE TABLE review_features (rf_feature_id INTEGER PRIMARY KEY AUTOINCREMENT, review_id INTEGER NOT NULL, name TEXT, orig_feature_id INTEGER NOT NULL);
CREATE TABLE review_inventory (id INTEGER PRIMARY KEY AUTOINCREMENT, review_id INTEGER NOT NULL, name TEXT, orig_inventory_id INTEGER NOT NULL, rf_id INTEGER NOT NULL, rf_seq INTEGER NOT NULL, quantity INTEGER NOT NULL DEFAULT 1);
CREATE TABLE review_photos (photo_id INTEGER PRIMARY KEY AUTOINCREMENT, review_id INTEGER NOT NULL, rf_id INTEGER NOT NULL, rf_seq INTEGER NOT NULL, filename TEXT, is_external INTEGER DEFAULT 0);
CREATE TABLE review_pdf (pdf_id INTEGER PRIMARY KEY AUTOINCREMENT, review_id INTEGER NOT NULL, level1 TEXT, level2 TEXT, generation_date TEXT, filename TEXT, status INTEGER NOT NULL DEFAULT 1, tid INTEGER DEFAULT 0);
CREATE TABLE review_signatores (id INTEGER PRIMARY KEY AUTOINCREMENT, review_id INTEGER NOT NULL, title TEXT NOT NULL, name TEXT NOT NULL);
CREATE INDEX review_signatores_ix1 ON review_signatores(review_id);
