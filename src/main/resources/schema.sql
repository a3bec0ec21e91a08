-- The program's database (H2 in Oracle mode standing in for Oracle): the tables, columns and rows
-- that the code's SQL, its DAO classes and its jobs use. Run each time the database is opened.

-- Codes
CREATE TABLE IF NOT EXISTS tv_ec_codes (
  code_type VARCHAR(32) PRIMARY KEY,
  is_system_code VARCHAR(1)
);

-- Scheduler: children of action instances and parameters
CREATE TABLE IF NOT EXISTS action_instance_history (
  action_instance_no INTEGER NOT NULL,
  daytime TIMESTAMP,
  status_code INTEGER,
  text VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS action_instance_macro (
  action_instance_no INTEGER NOT NULL,
  action_parameter_no INTEGER NOT NULL,
  macro VARCHAR(240)
);
CREATE TABLE IF NOT EXISTS action_instance_value (
  action_instance_no INTEGER NOT NULL,
  action_parameter_no INTEGER NOT NULL,
  param_value VARCHAR(2000)
);

-- Workflow: parameter values of control-point links
CREATE TABLE IF NOT EXISTS action_parameter_value (
  control_point_link_no INTEGER NOT NULL,
  action_parameter_no INTEGER
);

-- Reports and attachments
CREATE TABLE IF NOT EXISTS ctrl_pinc_report (
  daytime TIMESTAMP NOT NULL,
  report_type VARCHAR(32) NOT NULL,
  report_text CLOB
);
CREATE TABLE IF NOT EXISTS event_attachment (
  file_no VARCHAR(32) NOT NULL,
  file_name VARCHAR(240) NOT NULL,
  file_content BLOB
);
CREATE TABLE IF NOT EXISTS file_attachment (
  attachment_no VARCHAR(32) NOT NULL,
  file_name VARCHAR(240) NOT NULL,
  file_content BLOB
);

-- Generic DAO: class meta data and the classes saved through it
-- dao_meta: one row per class property. SOURCE_NAME is the table or view read and written,
-- IS_KEY 'Y' marks the key properties (the object id joins their values with '$' in SORT_ORDER),
-- DATA_TYPE is STRING, NUMBER, DATE or BOOLEAN; ALIAS is a source expression read under the
-- property's name. Add rows with MERGE INTO dao_meta (class_name, property_name, source_name,
-- is_key, data_type, sort_order) KEY (class_name, property_name) VALUES (...).
CREATE TABLE IF NOT EXISTS dao_meta (
  class_name VARCHAR(64) NOT NULL,
  property_name VARCHAR(64) NOT NULL,
  source_name VARCHAR(64) NOT NULL,
  is_key VARCHAR(1) DEFAULT 'N',
  data_type VARCHAR(16) DEFAULT 'STRING',
  sort_order INTEGER,
  alias VARCHAR(240),
  presentation VARCHAR(240),
  view_translate VARCHAR(1) DEFAULT 'N',
  PRIMARY KEY (class_name, property_name)
);
CREATE TABLE IF NOT EXISTS t_basis_language_source (
  source_id NUMBER(10) PRIMARY KEY,
  source VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS t_basis_language_target (
  source_id NUMBER(10) NOT NULL,
  language_id VARCHAR(32) NOT NULL,
  target VARCHAR(2000),
  PRIMARY KEY (source_id, language_id)
);
-- Each source text with each language that has a translation, and its target text if any.
CREATE OR REPLACE VIEW tv_language_source_target AS
  SELECT s.source_id, s.source, l.language_id, t.target
  FROM t_basis_language_source s
  CROSS JOIN (SELECT DISTINCT language_id FROM t_basis_language_target) l
  LEFT JOIN t_basis_language_target t ON t.source_id = s.source_id AND t.language_id = l.language_id;
CREATE TABLE IF NOT EXISTS t_basis_role (
  role_id VARCHAR(32) NOT NULL,
  app_id VARCHAR(32) NOT NULL,
  role_name VARCHAR(240),
  PRIMARY KEY (role_id, app_id)
);
MERGE INTO dao_meta (class_name, property_name, source_name, is_key, data_type, sort_order) KEY (class_name, property_name) VALUES
  ('LANGUAGE_SOURCE', 'SOURCE_ID', 't_basis_language_source', 'Y', 'NUMBER', 1),
  ('LANGUAGE_SOURCE', 'SOURCE', 't_basis_language_source', 'N', 'STRING', 2),
  ('LANGUAGE_TARGET', 'SOURCE_ID', 't_basis_language_target', 'Y', 'NUMBER', 1),
  ('LANGUAGE_TARGET', 'LANGUAGE_ID', 't_basis_language_target', 'Y', 'STRING', 2),
  ('LANGUAGE_TARGET', 'TARGET', 't_basis_language_target', 'N', 'STRING', 3),
  ('SOURCE_TARGET', 'SOURCE_ID', 'tv_language_source_target', 'Y', 'NUMBER', 1),
  ('SOURCE_TARGET', 'LANGUAGE_ID', 'tv_language_source_target', 'Y', 'STRING', 2),
  ('SOURCE_TARGET', 'SOURCE', 'tv_language_source_target', 'N', 'STRING', 3),
  ('SOURCE_TARGET', 'TARGET', 'tv_language_source_target', 'N', 'STRING', 4),
  ('T_BASIS_ROLE', 'ROLE_ID', 't_basis_role', 'Y', 'STRING', 1),
  ('T_BASIS_ROLE', 'APP_ID', 't_basis_role', 'Y', 'STRING', 2),
  ('T_BASIS_ROLE', 'ROLE_NAME', 't_basis_role', 'N', 'STRING', 3);

-- Navigators and class finder
CREATE TABLE IF NOT EXISTS class (
  class_name VARCHAR(32) PRIMARY KEY,
  label VARCHAR(240),
  description VARCHAR(2000),
  class_type VARCHAR(32),
  app_space_code VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS tv_nav_model_obj_relation (
  nav_model VARCHAR(240) NOT NULL,
  object_id VARCHAR(32) NOT NULL,
  class_name VARCHAR(32) NOT NULL,
  name VARCHAR(240),
  parent_object_id VARCHAR(32),
  parent_class_name VARCHAR(32),
  daytime DATE,
  end_date DATE
);
CREATE TABLE IF NOT EXISTS tv_groups (
  group_type VARCHAR(32) NOT NULL,
  object_id VARCHAR(32) NOT NULL,
  class_name VARCHAR(32) NOT NULL,
  name VARCHAR(240),
  parent_object_id VARCHAR(32),
  parent_class_name VARCHAR(32),
  daytime DATE,
  end_date DATE
);
CREATE TABLE IF NOT EXISTS bf_profile_setup (
  bf_code VARCHAR(32) NOT NULL,
  profile_code VARCHAR(32) NOT NULL,
  class_name VARCHAR(32) NOT NULL
);
MERGE INTO dao_meta (class_name, property_name, source_name, is_key, data_type, sort_order) KEY (class_name, property_name) VALUES
  ('TV_NAV_MODEL_OBJ_RELATION', 'NAV_MODEL', 'TV_NAV_MODEL_OBJ_RELATION', 'Y', 'STRING', 1),
  ('TV_NAV_MODEL_OBJ_RELATION', 'OBJECT_ID', 'TV_NAV_MODEL_OBJ_RELATION', 'Y', 'STRING', 2),
  ('TV_NAV_MODEL_OBJ_RELATION', 'CLASS_NAME', 'TV_NAV_MODEL_OBJ_RELATION', 'N', 'STRING', 3),
  ('TV_NAV_MODEL_OBJ_RELATION', 'NAME', 'TV_NAV_MODEL_OBJ_RELATION', 'N', 'STRING', 4),
  ('TV_NAV_MODEL_OBJ_RELATION', 'PARENT_OBJECT_ID', 'TV_NAV_MODEL_OBJ_RELATION', 'N', 'STRING', 5),
  ('TV_NAV_MODEL_OBJ_RELATION', 'PARENT_CLASS_NAME', 'TV_NAV_MODEL_OBJ_RELATION', 'N', 'STRING', 6),
  ('TV_NAV_MODEL_OBJ_RELATION', 'DAYTIME', 'TV_NAV_MODEL_OBJ_RELATION', 'N', 'DATE', 7),
  ('TV_NAV_MODEL_OBJ_RELATION', 'END_DATE', 'TV_NAV_MODEL_OBJ_RELATION', 'N', 'DATE', 8),
  ('TV_GROUPS', 'GROUP_TYPE', 'TV_GROUPS', 'Y', 'STRING', 1),
  ('TV_GROUPS', 'OBJECT_ID', 'TV_GROUPS', 'Y', 'STRING', 2),
  ('TV_GROUPS', 'CLASS_NAME', 'TV_GROUPS', 'N', 'STRING', 3),
  ('TV_GROUPS', 'NAME', 'TV_GROUPS', 'N', 'STRING', 4),
  ('TV_GROUPS', 'PARENT_OBJECT_ID', 'TV_GROUPS', 'N', 'STRING', 5),
  ('TV_GROUPS', 'PARENT_CLASS_NAME', 'TV_GROUPS', 'N', 'STRING', 6),
  ('TV_GROUPS', 'DAYTIME', 'TV_GROUPS', 'N', 'DATE', 7),
  ('TV_GROUPS', 'END_DATE', 'TV_GROUPS', 'N', 'DATE', 8);

-- Preferences
CREATE TABLE IF NOT EXISTS ec_customise_property (
  property_key VARCHAR(400) PRIMARY KEY,
  label VARCHAR(240),
  version_type VARCHAR(16) NOT NULL,
  data_type VARCHAR(16) NOT NULL,
  category VARCHAR(240),
  default_value VARCHAR(2000),
  value_set VARCHAR(2000),
  description VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS ec_customise_system_value (
  property_key VARCHAR(400) NOT NULL,
  daytime DATE NOT NULL,
  pref_value VARCHAR(2000),
  PRIMARY KEY (property_key, daytime)
);
CREATE TABLE IF NOT EXISTS ec_customise_user_value (
  property_key VARCHAR(400) NOT NULL,
  usertype VARCHAR(4) NOT NULL,
  id VARCHAR(32) NOT NULL,
  pref_value VARCHAR(2000),
  PRIMARY KEY (property_key, usertype, id)
);
CREATE TABLE IF NOT EXISTS t_preferanse (
  pref_id VARCHAR(32) PRIMARY KEY,
  pref_verdi VARCHAR(240)
);
CREATE SCHEMA IF NOT EXISTS ec_t_preferanse;
CREATE ALIAS IF NOT EXISTS ec_t_preferanse.pref_verdi FOR 'com.ec.stubs.db.EcTPreferanse.prefVerdi';

-- Users, roles, access and partitions
CREATE TABLE IF NOT EXISTS t_basis_user (
  user_id VARCHAR(30) PRIMARY KEY,
  app_id INTEGER,
  password_login VARCHAR(128),
  user_autologin_ind VARCHAR(1) DEFAULT 'N',
  failed_login_attempts INTEGER DEFAULT 0,
  password_expiry_date DATE,
  last_updated_by VARCHAR(30),
  last_updated_date TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_basis_userrole (
  user_id VARCHAR(30) NOT NULL,
  role_id VARCHAR(30) NOT NULL,
  app_id INTEGER NOT NULL,
  last_updated_by VARCHAR(30),
  last_updated_date TIMESTAMP,
  PRIMARY KEY (user_id, role_id, app_id)
);
CREATE TABLE IF NOT EXISTS t_basis_object (
  object_id INTEGER PRIMARY KEY,
  object_name VARCHAR(240) NOT NULL,
  object_type VARCHAR(32),
  app_id INTEGER,
  last_updated_by VARCHAR(30),
  last_updated_date TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_basis_access (
  t_basis_access_id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  role_id VARCHAR(30) NOT NULL,
  app_id INTEGER NOT NULL,
  object_id INTEGER NOT NULL,
  last_updated_by VARCHAR(30),
  last_updated_date TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_basis_object_partition (
  t_basis_access_id INTEGER NOT NULL,
  attribute_name VARCHAR(30) NOT NULL,
  operator VARCHAR(10),
  attribute_text VARCHAR(4000),
  read_only VARCHAR(4000),
  last_updated_by VARCHAR(30),
  last_updated_date TIMESTAMP,
  PRIMARY KEY (t_basis_access_id, attribute_name)
);
CREATE TABLE IF NOT EXISTS t_basis_access_partition (
  role_id VARCHAR(30) NOT NULL,
  app_id INTEGER NOT NULL,
  attribute_text VARCHAR(4000),
  last_updated_by VARCHAR(30),
  last_updated_date TIMESTAMP,
  PRIMARY KEY (role_id, app_id)
);
CREATE TABLE IF NOT EXISTS objects (
  object_id VARCHAR(32) NOT NULL,
  start_date DATE NOT NULL,
  object_name VARCHAR(240),
  PRIMARY KEY (object_id, start_date)
);
CREATE TABLE IF NOT EXISTS assign_id (
  table_name VARCHAR(32) PRIMARY KEY,
  max_id INTEGER NOT NULL
);
MERGE INTO dao_meta (class_name, property_name, source_name, is_key, data_type, sort_order, alias) KEY (class_name, property_name) VALUES
  ('T_BASIS_USER', 'USER_ID', 't_basis_user', 'Y', 'STRING', 1, NULL),
  ('T_BASIS_USER', 'APP_ID', 't_basis_user', 'N', 'NUMBER', 2, NULL),
  ('T_BASIS_USER', 'PASSWORD_LOGIN', 't_basis_user', 'N', 'STRING', 3, NULL),
  ('T_BASIS_USER', 'USER_AUTOLOGIN_IND', 't_basis_user', 'N', 'STRING', 4, NULL),
  ('T_BASIS_USER', 'FAILED_LOGIN_ATTEMPTS', 't_basis_user', 'N', 'NUMBER', 5, NULL),
  ('T_BASIS_USER', 'PASSWORD_EXPIRY_DATE', 't_basis_user', 'N', 'DATE', 6, NULL),
  ('T_BASIS_USERROLE', 'USER_ID', 't_basis_userrole', 'Y', 'STRING', 1, NULL),
  ('T_BASIS_USERROLE', 'ROLE_ID', 't_basis_userrole', 'Y', 'STRING', 2, NULL),
  ('T_BASIS_USERROLE', 'APP_ID', 't_basis_userrole', 'Y', 'NUMBER', 3, NULL),
  ('T_BASIS_OBJECT', 'OBJECT_ID', 't_basis_object', 'Y', 'NUMBER', 1, NULL),
  ('T_BASIS_OBJECT', 'OBJECT_NAME', 't_basis_object', 'N', 'STRING', 2, NULL),
  ('T_BASIS_OBJECT', 'OBJECT_TYPE', 't_basis_object', 'N', 'STRING', 3, NULL),
  ('T_BASIS_OBJECT', 'APP_ID', 't_basis_object', 'N', 'NUMBER', 4, NULL),
  ('T_BASIS_ACCESS', 'T_BASIS_ACCESS_ID', 't_basis_access', 'Y', 'NUMBER', 1, NULL),
  ('T_BASIS_ACCESS', 'ROLE_ID', 't_basis_access', 'N', 'STRING', 2, NULL),
  ('T_BASIS_ACCESS', 'APP_ID', 't_basis_access', 'N', 'NUMBER', 3, NULL),
  ('T_BASIS_ACCESS', 'OBJECT_ID', 't_basis_access', 'N', 'NUMBER', 4, NULL),
  ('T_BASIS_ACCESS', 'CLASS_NAME', 't_basis_access', 'N', 'STRING', 5, '(select o.object_name from t_basis_object o where o.object_id = t_basis_access.object_id)'),
  ('T_BASIS_OBJECT_PARTITION', 'T_BASIS_ACCESS_ID', 't_basis_object_partition', 'Y', 'NUMBER', 1, NULL),
  ('T_BASIS_OBJECT_PARTITION', 'ATTRIBUTE_NAME', 't_basis_object_partition', 'Y', 'STRING', 2, NULL),
  ('T_BASIS_OBJECT_PARTITION', 'OPERATOR', 't_basis_object_partition', 'N', 'STRING', 3, NULL),
  ('T_BASIS_OBJECT_PARTITION', 'ATTRIBUTE_TEXT', 't_basis_object_partition', 'N', 'STRING', 4, NULL),
  ('T_BASIS_OBJECT_PARTITION', 'READ_ONLY', 't_basis_object_partition', 'N', 'STRING', 5, NULL),
  ('T_BASIS_OBJECT_PARTITION', 'CLASS_NAME', 't_basis_object_partition', 'N', 'STRING', 6, '(select o.object_name from t_basis_access a, t_basis_object o where o.object_id = a.object_id and a.t_basis_access_id = t_basis_object_partition.t_basis_access_id)'),
  ('T_BASIS_ACCESS_PARTITION', 'ROLE_ID', 't_basis_access_partition', 'Y', 'STRING', 1, NULL),
  ('T_BASIS_ACCESS_PARTITION', 'APP_ID', 't_basis_access_partition', 'Y', 'NUMBER', 2, NULL),
  ('T_BASIS_ACCESS_PARTITION', 'ATTRIBUTE_TEXT', 't_basis_access_partition', 'N', 'STRING', 3, NULL);
CREATE SCHEMA IF NOT EXISTS EcDp_System_Key;
CREATE ALIAS IF NOT EXISTS EcDp_System_Key.assignNextNumber FOR 'com.ec.stubs.db.EcDpSystemKey.assignNextNumber';
CREATE SCHEMA IF NOT EXISTS ecdp_objects;
CREATE ALIAS IF NOT EXISTS ecdp_objects.GetObjName FOR 'com.ec.stubs.db.EcDpObjects.getObjName';
CREATE SCHEMA IF NOT EXISTS EcDp_Date_Time;
DROP CONSTANT IF EXISTS EcDp_Date_Time.getCurrentSysdate;
CREATE CONSTANT EcDp_Date_Time.getCurrentSysdate VALUE LOCALTIMESTAMP(0);
INSERT INTO ec_customise_property (property_key, label, version_type, data_type, category, default_value, value_set, description)
  SELECT '/com/ec/frmw/co/screens/maintain_access_partitions/read_only_checkbox', 'Read only checkbox', 'SYSTEM', 'string',
    'Access', 'N', 'Y,N', 'Y shows the read-only column of the object partitions of an access' FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM ec_customise_property
    WHERE property_key = '/com/ec/frmw/co/screens/maintain_access_partitions/read_only_checkbox');

-- System messages
CREATE TABLE IF NOT EXISTS system_message (
  message_no INTEGER PRIMARY KEY,
  subject VARCHAR(240),
  message VARCHAR(4000),
  msg_type VARCHAR(32),
  priority VARCHAR(32),
  post_date TIMESTAMP,
  expire_date TIMESTAMP,
  last_updated_date TIMESTAMP,
  ack_count INTEGER DEFAULT 0
);
CREATE SEQUENCE IF NOT EXISTS system_message_seq;
CREATE TABLE IF NOT EXISTS system_message_role (
  message_no INTEGER NOT NULL,
  role_id VARCHAR(32) NOT NULL,
  app_id VARCHAR(32) NOT NULL,
  role_name VARCHAR(240),
  PRIMARY KEY (message_no, role_id, app_id)
);
CREATE TABLE IF NOT EXISTS prosty_codes (
  code_type VARCHAR(32) NOT NULL,
  code VARCHAR(32) NOT NULL,
  code_text VARCHAR(240),
  is_default VARCHAR(1) DEFAULT 'N',
  PRIMARY KEY (code_type, code)
);
MERGE INTO prosty_codes KEY(code_type, code) VALUES
  ('MESSAGE_TYPE', 'INFO', 'Information', 'Y'),
  ('MESSAGE_TYPE', 'WARNING', 'Warning', 'N'),
  ('MESSAGE_PRIORITY', 'LOW', 'Low', 'N'),
  ('MESSAGE_PRIORITY', 'NORMAL', 'Normal', 'Y'),
  ('MESSAGE_PRIORITY', 'HIGH', 'High', 'N');
CREATE SCHEMA IF NOT EXISTS ec_prosty_codes;
CREATE ALIAS IF NOT EXISTS ec_prosty_codes.code_text FOR 'com.ec.stubs.db.EcProstyCodes.codeText';

-- Schedules
CREATE TABLE IF NOT EXISTS schedule (
  schedule_no INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  name VARCHAR(200) NOT NULL,
  functional_area_id VARCHAR(200) NOT NULL,
  schedule_group VARCHAR(200) GENERATED ALWAYS AS (functional_area_id),
  schedule_type VARCHAR(32),
  enabled VARCHAR(1) DEFAULT 'N',
  start_date TIMESTAMP,
  end_date TIMESTAMP,
  stateful_ind VARCHAR(1),
  description VARCHAR(2000),
  pin_to VARCHAR(200),
  log_level VARCHAR(32),
  run_as_user VARCHAR(32),
  username VARCHAR(32),
  user_password VARCHAR(240),
  ignore_misfire VARCHAR(1),
  cron_expression VARCHAR(200),
  min VARCHAR(32),
  "HOUR" VARCHAR(32),
  sub_daily_op1 VARCHAR(1),
  every_minute VARCHAR(32),
  sub_daily_op2 VARCHAR(1),
  every_hour VARCHAR(32),
  daily_op1 VARCHAR(1),
  every_day VARCHAR(32),
  daily_op2 VARCHAR(1),
  every_week VARCHAR(32),
  monday VARCHAR(1),
  tuesday VARCHAR(1),
  wednesday VARCHAR(1),
  thursday VARCHAR(1),
  friday VARCHAR(1),
  saturday VARCHAR(1),
  sunday VARCHAR(1),
  monthly_op1 VARCHAR(1),
  "DAY" VARCHAR(32),
  every_month VARCHAR(32),
  day_recurring VARCHAR(32),
  week_day VARCHAR(32),
  every_month_op2 VARCHAR(32),
  yearly_op1 VARCHAR(1),
  month_recurring VARCHAR(32),
  month_recurring_op2 VARCHAR(32),
  UNIQUE (name, functional_area_id)
);
CREATE TRIGGER IF NOT EXISTS schedule_run_as_user BEFORE INSERT, UPDATE ON schedule FOR EACH ROW
  CALL 'com.ec.stubs.db.ScheduleRunAsUser';
CREATE OR REPLACE VIEW tv_job_schedule AS
  SELECT name, functional_area_id, schedule_type FROM schedule;
CREATE TABLE IF NOT EXISTS schedule_history (
  schedule_no INTEGER NOT NULL,
  daytime TIMESTAMP,
  status_code INTEGER,
  text VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS action (
  action_no INTEGER PRIMARY KEY,
  name VARCHAR(200),
  action_class VARCHAR(240) NOT NULL
);
CREATE TABLE IF NOT EXISTS action_parameter (
  action_parameter_no INTEGER PRIMARY KEY,
  action_no INTEGER NOT NULL,
  name VARCHAR(200) NOT NULL
);
CREATE TABLE IF NOT EXISTS action_instance (
  action_instance_no INTEGER PRIMARY KEY,
  schedule_no INTEGER NOT NULL,
  action_no INTEGER NOT NULL,
  sort_order INTEGER
);
MERGE INTO prosty_codes KEY(code_type, code) VALUES ('LOG4J_LEVEL', 'DEBUG', 'Debug', 'N'),
  ('LOG4J_LEVEL', 'INFO', 'Info', 'Y'), ('LOG4J_LEVEL', 'WARN', 'Warning', 'N'), ('LOG4J_LEVEL', 'ERROR', 'Error', 'N');
-- The schedule class of the schedule screens (saved through the generic DAO)
MERGE INTO dao_meta (class_name, property_name, source_name, is_key, data_type, sort_order) KEY (class_name, property_name)
  VALUES ('SCHEDULE', 'NAME', 'schedule', 'Y', 'STRING', 1),
  ('SCHEDULE', 'FUNCTIONAL_AREA_ID', 'schedule', 'Y', 'STRING', 2),
  ('SCHEDULE', 'SCHEDULE_TYPE', 'schedule', 'N', 'STRING', 3),
  ('SCHEDULE', 'ENABLED', 'schedule', 'N', 'STRING', 4),
  ('SCHEDULE', 'START_DATE', 'schedule', 'N', 'DATE', 5),
  ('SCHEDULE', 'END_DATE', 'schedule', 'N', 'DATE', 6),
  ('SCHEDULE', 'STATEFUL_IND', 'schedule', 'N', 'STRING', 7),
  ('SCHEDULE', 'DESCRIPTION', 'schedule', 'N', 'STRING', 8),
  ('SCHEDULE', 'PIN_TO', 'schedule', 'N', 'STRING', 9),
  ('SCHEDULE', 'USERNAME', 'schedule', 'N', 'STRING', 10),
  ('SCHEDULE', 'USER_PASSWORD', 'schedule', 'N', 'STRING', 11),
  ('SCHEDULE', 'CRON_EXPRESSION', 'schedule', 'N', 'STRING', 12),
  ('SCHEDULE', 'MIN', 'schedule', 'N', 'STRING', 13),
  ('SCHEDULE', 'SUB_DAILY_OP1', 'schedule', 'N', 'STRING', 15),
  ('SCHEDULE', 'EVERY_MINUTE', 'schedule', 'N', 'STRING', 16),
  ('SCHEDULE', 'SUB_DAILY_OP2', 'schedule', 'N', 'STRING', 17),
  ('SCHEDULE', 'EVERY_HOUR', 'schedule', 'N', 'STRING', 18),
  ('SCHEDULE', 'DAILY_OP1', 'schedule', 'N', 'STRING', 19),
  ('SCHEDULE', 'EVERY_DAY', 'schedule', 'N', 'STRING', 20),
  ('SCHEDULE', 'DAILY_OP2', 'schedule', 'N', 'STRING', 21),
  ('SCHEDULE', 'EVERY_WEEK', 'schedule', 'N', 'STRING', 22),
  ('SCHEDULE', 'MONDAY', 'schedule', 'N', 'STRING', 23),
  ('SCHEDULE', 'TUESDAY', 'schedule', 'N', 'STRING', 24),
  ('SCHEDULE', 'WEDNESDAY', 'schedule', 'N', 'STRING', 25),
  ('SCHEDULE', 'THURSDAY', 'schedule', 'N', 'STRING', 26),
  ('SCHEDULE', 'FRIDAY', 'schedule', 'N', 'STRING', 27),
  ('SCHEDULE', 'SATURDAY', 'schedule', 'N', 'STRING', 28),
  ('SCHEDULE', 'SUNDAY', 'schedule', 'N', 'STRING', 29),
  ('SCHEDULE', 'MONTHLY_OP1', 'schedule', 'N', 'STRING', 30),
  ('SCHEDULE', 'EVERY_MONTH', 'schedule', 'N', 'STRING', 32),
  ('SCHEDULE', 'DAY_RECURRING', 'schedule', 'N', 'STRING', 33),
  ('SCHEDULE', 'WEEK_DAY', 'schedule', 'N', 'STRING', 34),
  ('SCHEDULE', 'EVERY_MONTH_OP2', 'schedule', 'N', 'STRING', 35),
  ('SCHEDULE', 'YEARLY_OP1', 'schedule', 'N', 'STRING', 36),
  ('SCHEDULE', 'MONTH_RECURRING', 'schedule', 'N', 'STRING', 37),
  ('SCHEDULE', 'MONTH_RECURRING_OP2', 'schedule', 'N', 'STRING', 38);
-- The job store of the Quartz 1.8 scheduler (StdJDBCDelegate, table prefix QRTZ_)
CREATE TABLE IF NOT EXISTS qrtz_job_details (
  job_name VARCHAR(200) NOT NULL,
  job_group VARCHAR(200) NOT NULL,
  description VARCHAR(250),
  job_class_name VARCHAR(250) NOT NULL,
  is_durable BOOLEAN NOT NULL,
  is_volatile BOOLEAN NOT NULL,
  is_stateful BOOLEAN NOT NULL,
  requests_recovery BOOLEAN NOT NULL,
  job_data BLOB,
  PRIMARY KEY (job_name, job_group)
);
CREATE TABLE IF NOT EXISTS qrtz_job_listeners (
  job_name VARCHAR(200) NOT NULL,
  job_group VARCHAR(200) NOT NULL,
  job_listener VARCHAR(200) NOT NULL,
  PRIMARY KEY (job_name, job_group, job_listener),
  FOREIGN KEY (job_name, job_group) REFERENCES qrtz_job_details (job_name, job_group)
);
CREATE TABLE IF NOT EXISTS qrtz_triggers (
  trigger_name VARCHAR(200) NOT NULL,
  trigger_group VARCHAR(200) NOT NULL,
  job_name VARCHAR(200) NOT NULL,
  job_group VARCHAR(200) NOT NULL,
  is_volatile BOOLEAN NOT NULL,
  description VARCHAR(250),
  next_fire_time BIGINT,
  prev_fire_time BIGINT,
  priority INTEGER,
  trigger_state VARCHAR(16) NOT NULL,
  trigger_type VARCHAR(8) NOT NULL,
  start_time BIGINT NOT NULL,
  end_time BIGINT,
  calendar_name VARCHAR(200),
  misfire_instr SMALLINT,
  job_data BLOB,
  PRIMARY KEY (trigger_name, trigger_group),
  FOREIGN KEY (job_name, job_group) REFERENCES qrtz_job_details (job_name, job_group)
);
CREATE TABLE IF NOT EXISTS qrtz_simple_triggers (
  trigger_name VARCHAR(200) NOT NULL,
  trigger_group VARCHAR(200) NOT NULL,
  repeat_count BIGINT NOT NULL,
  repeat_interval BIGINT NOT NULL,
  times_triggered BIGINT NOT NULL,
  PRIMARY KEY (trigger_name, trigger_group),
  FOREIGN KEY (trigger_name, trigger_group) REFERENCES qrtz_triggers (trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_cron_triggers (
  trigger_name VARCHAR(200) NOT NULL,
  trigger_group VARCHAR(200) NOT NULL,
  cron_expression VARCHAR(120) NOT NULL,
  time_zone_id VARCHAR(80),
  PRIMARY KEY (trigger_name, trigger_group),
  FOREIGN KEY (trigger_name, trigger_group) REFERENCES qrtz_triggers (trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_blob_triggers (
  trigger_name VARCHAR(200) NOT NULL,
  trigger_group VARCHAR(200) NOT NULL,
  blob_data BLOB,
  PRIMARY KEY (trigger_name, trigger_group),
  FOREIGN KEY (trigger_name, trigger_group) REFERENCES qrtz_triggers (trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_trigger_listeners (
  trigger_name VARCHAR(200) NOT NULL,
  trigger_group VARCHAR(200) NOT NULL,
  trigger_listener VARCHAR(200) NOT NULL,
  PRIMARY KEY (trigger_name, trigger_group, trigger_listener),
  FOREIGN KEY (trigger_name, trigger_group) REFERENCES qrtz_triggers (trigger_name, trigger_group)
);
CREATE TABLE IF NOT EXISTS qrtz_calendars (
  calendar_name VARCHAR(200) NOT NULL PRIMARY KEY,
  calendar BLOB NOT NULL
);
CREATE TABLE IF NOT EXISTS qrtz_paused_trigger_grps (
  trigger_group VARCHAR(200) NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS qrtz_fired_triggers (
  entry_id VARCHAR(95) NOT NULL PRIMARY KEY,
  trigger_name VARCHAR(200) NOT NULL,
  trigger_group VARCHAR(200) NOT NULL,
  is_volatile BOOLEAN NOT NULL,
  instance_name VARCHAR(200) NOT NULL,
  fired_time BIGINT NOT NULL,
  priority INTEGER NOT NULL,
  state VARCHAR(16) NOT NULL,
  job_name VARCHAR(200),
  job_group VARCHAR(200),
  is_stateful BOOLEAN,
  requests_recovery BOOLEAN
);
CREATE TABLE IF NOT EXISTS qrtz_scheduler_state (
  instance_name VARCHAR(200) NOT NULL PRIMARY KEY,
  last_checkin_time BIGINT NOT NULL,
  checkin_interval BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS qrtz_locks (
  lock_name VARCHAR(40) NOT NULL PRIMARY KEY
);
MERGE INTO qrtz_locks KEY(lock_name) VALUES ('TRIGGER_ACCESS'), ('JOB_ACCESS'), ('CALENDAR_ACCESS'),
  ('STATE_ACCESS'), ('MISFIRE_ACCESS');

-- Workflow, approval versions, ECIS
CREATE TABLE IF NOT EXISTS task_process (
  object_id VARCHAR(32) PRIMARY KEY,
  start_date DATE NOT NULL,
  end_date DATE,
  rec_id VARCHAR(32),
  record_status VARCHAR(1),
  rev_no INTEGER,
  rev_text VARCHAR(240),
  approval_by VARCHAR(32),
  approval_date DATE,
  approval_state VARCHAR(1)
);
MERGE INTO dao_meta (class_name, property_name, source_name, is_key, data_type, sort_order) KEY (class_name, property_name)
  VALUES ('TASK_PROCESS', 'OBJECT_ID', 'TASK_PROCESS', 'Y', 'STRING', 1),
  ('TASK_PROCESS', 'START_DATE', 'TASK_PROCESS', 'N', 'DATE', 2),
  ('TASK_PROCESS', 'END_DATE', 'TASK_PROCESS', 'N', 'DATE', 3);
MERGE INTO prosty_codes KEY(code_type, code) VALUES ('RECORD_STATUS', 'P', 'Provisional', 'Y'),
  ('RECORD_STATUS', 'V', 'Verified', 'N'), ('RECORD_STATUS', 'A', 'Approved', 'N'),
  ('APPROVAL_STATE', 'N', 'New', 'Y'), ('APPROVAL_STATE', 'U', 'Updated', 'N'), ('APPROVAL_STATE', 'O', 'Official', 'N');
CREATE TABLE IF NOT EXISTS task_process_item (
  object_id VARCHAR(32) NOT NULL,
  task_description VARCHAR(240),
  first_due_date DATE,
  frequency VARCHAR(240),
  sort_order INTEGER,
  bf_code VARCHAR(32),
  calendar_coll_id VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS task (
  task_due_date DATE NOT NULL,
  task_type VARCHAR(32) NOT NULL,
  task_process_id VARCHAR(32),
  sort_order INTEGER,
  task_description VARCHAR(240),
  business_function_no VARCHAR(32),
  task_status VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS calendar_working_day (
  calendar_coll_id VARCHAR(32) NOT NULL,
  daytime DATE NOT NULL,
  PRIMARY KEY (calendar_coll_id, daytime)
);
CREATE TABLE IF NOT EXISTS action_job_config (
  job_config_no INTEGER PRIMARY KEY,
  job_id VARCHAR(32) NOT NULL,
  job_action_no INTEGER NOT NULL,
  job_action_class VARCHAR(240) NOT NULL,
  param_name VARCHAR(240),
  param_value VARCHAR(2000),
  transport_component_ind VARCHAR(1)
);
CREATE TABLE IF NOT EXISTS job_action_parameter (
  job_action_class VARCHAR(240) NOT NULL,
  param_name VARCHAR(240) NOT NULL,
  default_value VARCHAR(2000),
  PRIMARY KEY (job_action_class, param_name)
);
CREATE SCHEMA IF NOT EXISTS EcDp_Calendar;
CREATE ALIAS IF NOT EXISTS EcDp_Calendar.getCollWorkingDaysDate FOR 'com.ec.stubs.db.EcDpCalendar.getCollWorkingDaysDate';
CREATE SCHEMA IF NOT EXISTS EcDp_System_Constants;
CREATE CONSTANT IF NOT EXISTS EcDp_System_Constants.Earliest_date VALUE TIMESTAMP '1900-01-01 00:00:00';
CREATE SCHEMA IF NOT EXISTS ecdp_language;
CREATE ALIAS IF NOT EXISTS ecdp_language.translate FOR 'com.ec.stubs.db.EcDpLanguage.translate';
INSERT INTO ec_customise_property (property_key, label, version_type, data_type, category, default_value, value_set, description)
  SELECT '/com/ec/eccore/locale/language', 'Language', 'USER', 'string', 'Locale', 'en_US', NULL,
    'Language of the texts a user sees' FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM ec_customise_property WHERE property_key = '/com/ec/eccore/locale/language');

-- Check groups
CREATE TABLE IF NOT EXISTS ctrl_check_group (
  check_group VARCHAR(32) PRIMARY KEY,
  parent_group VARCHAR(32),
  description VARCHAR(240)
);
-- A rule's CHECK_SQL selects OBJECT_ID and DAYTIME of the objects that break it, between its two
-- parameters (from and to date).
CREATE TABLE IF NOT EXISTS ctrl_check_rule (
  check_id VARCHAR(32) PRIMARY KEY,
  check_group VARCHAR(32) NOT NULL,
  severity_level VARCHAR(16) NOT NULL,
  class_name VARCHAR(32),
  check_sql VARCHAR(4000) NOT NULL
);
-- STATUS: N open, Y checked, FIXED fixed.
CREATE TABLE IF NOT EXISTS ctrl_check_log (
  daytime TIMESTAMP NOT NULL,
  check_group VARCHAR(32) NOT NULL,
  check_id VARCHAR(32),
  severity_level VARCHAR(16),
  status VARCHAR(8),
  class_name VARCHAR(32),
  object_id VARCHAR(32)
);
CREATE SCHEMA IF NOT EXISTS pck_gen_check;
CREATE ALIAS IF NOT EXISTS pck_gen_check.run_check FOR 'com.ec.stubs.db.PckGenCheck.runCheck';
CREATE SCHEMA IF NOT EXISTS ecdp_groups;
CREATE ALIAS IF NOT EXISTS ecdp_groups.isChild FOR 'com.ec.stubs.db.EcDpGroups.isChild';

-- Reports, signatures, text resources
CREATE TABLE IF NOT EXISTS pki_signature (
  sign_id VARCHAR(32) NOT NULL,
  document CLOB,
  signed_document CLOB,
  status VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS t_temptext (
  id VARCHAR(32) NOT NULL,
  text VARCHAR(4000),
  line_number INTEGER
);
CREATE TABLE IF NOT EXISTS objects_split (
  object_id VARCHAR(32) NOT NULL,
  owner_id VARCHAR(32) NOT NULL,
  class_name VARCHAR(32) NOT NULL,
  fluid_type VARCHAR(32),
  daytime TIMESTAMP NOT NULL,
  end_date TIMESTAMP,
  split_share NUMBER
);
CREATE SCHEMA IF NOT EXISTS EcDp_Pinc;
CREATE ALIAS IF NOT EXISTS EcDp_Pinc.GENERATEREPORT FOR 'com.ec.stubs.db.EcDpPinc.generateReport';
CREATE SCHEMA IF NOT EXISTS EcDp_Objects_Split;
CREATE ALIAS IF NOT EXISTS EcDp_Objects_Split.VALIDATESHARE FOR 'com.ec.stubs.db.EcDpObjectsSplit.validateShare';
