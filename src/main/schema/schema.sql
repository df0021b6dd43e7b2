-- Esquema de la base de datos vacia que se copia en el primer arranque (assets/Valmevia-empty.db).
-- Lo construye el build con sqlite3. Cada tabla: id, s_id, guid, created_at, modified_at, deleted_at, synced_at.

CREATE TABLE i2c_s_users (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), username VARCHAR(250), password VARCHAR(250) NOT NULL DEFAULT '',
	name VARCHAR(250), surname VARCHAR(250), surname2 VARCHAR(250), avatar VARCHAR(250), avatar_blob TEXT, code VARCHAR(50), rol VARCHAR(50),
	device_name VARCHAR(250), download_wifi_only INTEGER DEFAULT 0, has_accepted_terms INTEGER DEFAULT 0, school_name VARCHAR(250),
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);
INSERT INTO i2c_s_users (id, username, password, name, surname, surname2, avatar, rol, device_name) VALUES (1, '', '', '', '', '', '', 'normal', '');

CREATE TABLE i2c_s_packages (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), title VARCHAR(250), name VARCHAR(250), description TEXT,
	isbn VARCHAR(50), size VARCHAR(50), icon VARCHAR(250), image VARCHAR(250), webpath VARCHAR(250), project VARCHAR(250), status VARCHAR(50),
	type VARCHAR(50), package_identifier VARCHAR(250), version VARCHAR(50), version_local VARCHAR(250) DEFAULT '0',
	downloaded INTEGER DEFAULT 0, downloading INTEGER DEFAULT 0, download_progress INTEGER DEFAULT 0, needs_update INTEGER DEFAULT 0,
	manifest VARCHAR(250), pathtoxml VARCHAR(250), reader_identifier VARCHAR(250), reader_included INTEGER,
	publisher_id INTEGER, publisher_guid VARCHAR(38), school_level_id INTEGER, school_level_guid VARCHAR(38), school_year_id INTEGER, school_year_guid VARCHAR(38),
	language_id INTEGER, language_guid VARCHAR(38), area_id INTEGER, area_guid VARCHAR(38), demo_package_id INTEGER, demo_package_guid VARCHAR(38),
	promotionalcode VARCHAR(50), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_aux_packages_x_users (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), package_id INTEGER, package_guid VARCHAR(38),
	user_id INTEGER, user_guid VARCHAR(38), expires_at TIMESTAMP, created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_aux_packages_thumbnails (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), package_id INTEGER, package_guid VARCHAR(38),
	path VARCHAR(250), path_big VARCHAR(250), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_items (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), package_id INTEGER, package_guid VARCHAR(38), item_identifier VARCHAR(250),
	title VARCHAR(250), parent_id INTEGER, parent_guid VARCHAR(38), expires_at TIMESTAMP, downloaded INTEGER DEFAULT 0, downloading INTEGER DEFAULT 0,
	download_progress INTEGER NOT NULL DEFAULT 0, needs_update INTEGER DEFAULT 0, created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_files (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), path VARCHAR(250), size VARCHAR(50), format VARCHAR(50),
	downloaded INTEGER DEFAULT 0, downloading INTEGER DEFAULT 0, download_progress INTEGER NOT NULL DEFAULT 0, needs_update INTEGER DEFAULT 0,
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_files_x_items (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), file_id INTEGER, file_guid VARCHAR(38), item_id INTEGER,
	item_guid VARCHAR(38), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_aux_items (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), package_id INTEGER, package_guid VARCHAR(38), item_identifier VARCHAR(250),
	title VARCHAR(250), module VARCHAR(250), parent_id INTEGER, parent_guid VARCHAR(38), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_s_groups (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), name VARCHAR(250), code VARCHAR(50), description TEXT,
	avatar VARCHAR(250), avatar_blob TEXT, owner_id INTEGER, owner_guid VARCHAR(38), owner_name VARCHAR(250), owner_surname VARCHAR(250),
	owner_surname2 VARCHAR(250), owner_avatar VARCHAR(250), owner_avatar_blob TEXT, members INTEGER,
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_aux_users_x_group (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), user_id INTEGER, user_guid VARCHAR(38), group_id INTEGER,
	group_guid VARCHAR(38), user_name VARCHAR(250), user_surname VARCHAR(250), user_surname2 VARCHAR(250), user_username VARCHAR(250),
	user_avatar VARCHAR(250), user_avatar_web VARCHAR(250), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_r_exercise_results (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), user_id INTEGER, user_guid VARCHAR(38),
	package_id INTEGER, package_guid VARCHAR(38), package_identifier VARCHAR(250), item_identifier VARCHAR(250), unit_item_identifier VARCHAR(250),
	score REAL, total REAL, cmi TEXT, feedback TEXT, is_public INTEGER DEFAULT 0, selected_avg INTEGER DEFAULT 0, date_created TIMESTAMP,
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_r_widgets (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), user_id INTEGER, user_guid VARCHAR(38), package_id INTEGER,
	package_guid VARCHAR(38), item_identifier VARCHAR(250), parent_id INTEGER, parent_guid VARCHAR(38), type VARCHAR(50), data TEXT,
	file VARCHAR(250), file_blob TEXT, is_public INTEGER DEFAULT 0, date_created TIMESTAMP,
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE i2c_s_readers (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), reader_identifier VARCHAR(250), version VARCHAR(50),
	version_local VARCHAR(50), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);

CREATE TABLE IF NOT EXISTS i2c_reader_files (id INTEGER PRIMARY KEY, s_id INTEGER, reader_identifier VARCHAR (250),	path VARCHAR (250),	downloaded INTEGER, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,	modified_at TIMESTAMP NULL,	deleted_at TIMESTAMP NULL,	synced_at TIMESTAMP NULL,	guid VARCHAR(38) NOT NULL UNIQUE);

CREATE TABLE i2c_aux_languages (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), name VARCHAR(250), code VARCHAR(10),
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);
CREATE TABLE i2c_s_areas (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), name VARCHAR(250),
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);
CREATE TABLE i2c_s_aux_areas_x_language (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), area_id INTEGER, area_guid VARCHAR(38),
	language_id INTEGER, language_guid VARCHAR(38), name VARCHAR(250), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);
CREATE TABLE i2c_aux_school_levels (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), name VARCHAR(250), school_year_id INTEGER,
	school_year_guid VARCHAR(38), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);
CREATE TABLE i2c_aux_school_levels_x_language (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), school_level_id INTEGER,
	school_level_guid VARCHAR(38), language_id INTEGER, language_guid VARCHAR(38), name VARCHAR(250),
	created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);
CREATE TABLE i2c_school_levels (id INTEGER PRIMARY KEY, s_id INTEGER, guid VARCHAR(38), name VARCHAR(250), school_year_id INTEGER,
	school_year_guid VARCHAR(38), created_at TIMESTAMP, modified_at TIMESTAMP, deleted_at TIMESTAMP, synced_at TIMESTAMP);
PRAGMA user_version = 1;
