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
  daytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS action_instance_macro (
  action_instance_no INTEGER NOT NULL,
  action_parameter_no INTEGER NOT NULL,
  macro VARCHAR(240)
);
CREATE TABLE IF NOT EXISTS action_instance_value (
  action_instance_no INTEGER NOT NULL,
  action_parameter_no INTEGER NOT NULL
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

-- Navigators and class finder

-- Preferences

-- Users, roles, access and partitions

-- System messages

-- Schedules

-- Workflow, approval versions, ECIS

-- Check groups

-- Reports, signatures, text resources
