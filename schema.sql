CREATE TABLE IF NOT EXISTS toggledeathscreen (
	username VARCHAR(16) NOT NULL PRIMARY KEY,
	toggled_on INT NOT NULL
);
