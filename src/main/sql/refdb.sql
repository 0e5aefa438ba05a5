-- Reference database asset (refdata.db), schema version 6.
PRAGMA user_version = 6;
CREATE TABLE system_config (id INTEGER PRIMARY KEY AUTOINCREMENT, param TEXT NOT NULL UNIQUE, value TEXT);
CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, change_seq INTEGER NOT NULL DEFAULT 0);
CREATE TABLE feature (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, change_seq INTEGER NOT NULL DEFAULT 0);
CREATE TABLE facade (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, change_seq INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 0, seq INTEGER NOT NULL DEFAULT 9);
CREATE TABLE inventory (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, change_seq INTEGER NOT NULL DEFAULT 0);
CREATE TABLE inventory_facades (iid INTEGER NOT NULL, fid INTEGER NOT NULL);
CREATE TABLE question (id INTEGER PRIMARY KEY AUTOINCREMENT, text_text TEXT NOT NULL, help_text TEXT, type INTEGER NOT NULL, category_id INTEGER, feature_id INTEGER, change_seq INTEGER NOT NULL DEFAULT 0);
CREATE TABLE question_parents (id INTEGER NOT NULL, parent_id INTEGER NOT NULL, applies_if_yes INTEGER NOT NULL DEFAULT 1);
CREATE TABLE question_facades (qid INTEGER NOT NULL, fid INTEGER NOT NULL, tid INTEGER DEFAULT 0);
CREATE TABLE report_type (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, change_seq INTEGER NOT NULL, preface TEXT, preface_title TEXT, preface_included INTEGER NOT NULL, appendix TEXT, appendix_title TEXT, appendix_included INTEGER NOT NULL, pdf_scale_images INTEGER NOT NULL, pdf_small_images INTEGER NOT NULL, pdf_signature INTEGER NOT NULL, pdf_summary INTEGER NOT NULL, pdf_summary_is_comments INTEGER NOT NULL, pdf_images_in_comments INTEGER NOT NULL, pdf_inventory INTEGER NOT NULL, pdf_title TEXT NOT NULL, pdf_graphic_orientation INTEGER NOT NULL, pdf_graphic_file TEXT NOT NULL, pdf_graphic_size INTEGER NOT NULL, pdf_graphic_enabled INTEGER NOT NULL, pdf_inc_required_to_fix INTEGER NOT NULL, pdf_inc_tenant_box INTEGER NOT NULL, pdf_facade_new_page INTEGER NOT NULL);
CREATE TABLE report_type_facades (tid INTEGER NOT NULL, fid INTEGER NOT NULL, FOREIGN KEY (tid) REFERENCES report_type(id), FOREIGN KEY (fid) REFERENCES facade(id));
CREATE TABLE tip_of_the_day (tip TEXT NOT NULL);
INSERT INTO system_config (param, value) VALUES ('inventory_hidden', '0'), ('inventory_enabled', '1'), ('native_camera', '0'), ('camera_size', '0'), ('level3_enabled', '1'), ('maximum_facades', '5'), ('maximum_inventory', '20'), ('room_no_inventory', '0');
INSERT INTO report_type VALUES (1, 'Standard', 0, 'This report records the condition of the property on the date shown.', 'Preface', 1, 'The parties below agree that this report is a true record.', 'Declaration', 1, 1, 1, 1, 1, 0, 1, 1, 'Property Review', 2, '', 2, 0, 1, 0, 0);
INSERT INTO facade VALUES (1, 'Summary', 0, 1, 1), (2, 'Kitchen', 0, 0, 11), (3, 'Bathroom', 0, 0, 12), (4, 'Bedroom', 0, 0, 13);
INSERT INTO report_type_facades VALUES (1, 1), (1, 2), (1, 3), (1, 4);
INSERT INTO category VALUES (1, 'General', 0), (2, 'Windows', 0), (3, 'Overview', 0);
INSERT INTO feature VALUES (1, 'Fireplace', 0);
INSERT INTO question VALUES
 (1, 'Walls and ceiling clean', 'Select OK if the walls and ceiling are clean.', 1, 1, NULL, 0),
 (2, 'Floor in good condition', 'Select OK if the floor shows no damage.', 1, 1, NULL, 0),
 (3, 'Windows open and close', 'Select OK if every window opens and closes.', 1, 2, NULL, 0),
 (4, 'Window glass intact', 'Asked when the windows open and close.', 1, 2, NULL, 0),
 (5, 'Property in good order', 'Select OK if the property as a whole is in good order.', 1, 3, NULL, 0),
 (6, 'Fireplace clean and safe', 'Select OK if the fireplace is clean and safe.', 2, NULL, 1, 0);
INSERT INTO question_parents VALUES (4, 3, 1);
INSERT INTO question_facades VALUES (5, 1, 1), (1, 2, 1), (2, 2, 1), (3, 2, 1), (4, 2, 1), (1, 3, 1), (2, 3, 1), (1, 4, 1), (2, 4, 1), (3, 4, 1), (4, 4, 1);
INSERT INTO inventory VALUES (1, 'Chair', 0), (2, 'Table', 0);
INSERT INTO inventory_facades VALUES (1, 2), (2, 2), (1, 4);
INSERT INTO tip_of_the_day VALUES ('Long-click a review to see more actions.'), ('Areas, questions and report types can be changed under Settings.'), ('Add photos to any question from the question screen.');
