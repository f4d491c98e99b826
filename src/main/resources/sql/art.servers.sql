CREATE TABLE IF NOT EXISTS tracepersistance (
	timestamp BIGINT NOT NULL,
	type INTEGER NOT NULL,
	username TEXT,
	profile TEXT,
	application TEXT,
	sourcecomputer TEXT,
	destinationcomputer TEXT,
	service TEXT,
	action TEXT,
	resource TEXT,
	result TEXT,
	stack TEXT
);
CREATE INDEX IF NOT EXISTS tracepersistance_application_timestamp ON tracepersistance (application, timestamp);
CREATE TABLE IF NOT EXISTS devicepersistance (
	identifier TEXT PRIMARY KEY,
	classname TEXT NOT NULL,
	json TEXT NOT NULL
);
