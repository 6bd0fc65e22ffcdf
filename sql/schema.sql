-- Schema dei servizi di base (Auth, Event, Log) per MariaDB.
-- Si carica con: mariadb -uroot < sql/schema.sql (ricrea tutto da capo).

DROP DATABASE IF EXISTS Auth;
CREATE DATABASE Auth;
USE Auth;

-- domini: l'id del dominio e' il primo byte dell'id utente
CREATE TABLE domainschema (
	DomainId INT NOT NULL PRIMARY KEY,
	DomainName VARCHAR(64) NOT NULL UNIQUE,
	AuthServer VARCHAR(64) NOT NULL
);

CREATE TABLE users (
	UserId INT NOT NULL PRIMARY KEY,
	UserName VARCHAR(64) NOT NULL,
	Password VARCHAR(64) NOT NULL
);

CREATE TABLE usersresources (
	UserId INT NOT NULL,
	ResourceGroup VARCHAR(64) NOT NULL,
	ResourceId VARCHAR(255) NOT NULL,
	KEY (UserId, ResourceGroup)
);

-- dominio 1 e il suo primo utente ((1 << 24) + 1)
INSERT INTO domainschema VALUES (1, 'local', '127.0.0.1');
INSERT INTO users VALUES (16777217, 'admin', 'admin');

DROP DATABASE IF EXISTS event;
CREATE DATABASE event;
USE event;

CREATE TABLE events (
	EventId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Description VARCHAR(255),
	Destination VARCHAR(255),
	Source VARCHAR(255),
	Severity INT,
	CreationDate DATETIME NOT NULL,
	EventType VARCHAR(64),
	EventData TEXT,
	Lat FLOAT,
	Lon FLOAT,
	KEY (EventType, CreationDate)
);

-- tracce delle letture degli eventi
CREATE TABLE eventtraces (
	EventId INT NOT NULL,
	UserId INT NOT NULL,
	EventStamp DATETIME,
	ReadDate DATETIME NOT NULL
);

DELIMITER //
CREATE PROCEDURE spTraceEvent(pEventId INT, pUserId INT, pEventStamp DATETIME)
BEGIN
	INSERT INTO eventtraces VALUES (pEventId, pUserId, pEventStamp, NOW());
END //
DELIMITER ;

DROP DATABASE IF EXISTS Log;
CREATE DATABASE Log;
USE Log;

CREATE TABLE Books (
	bookId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	bookName VARCHAR(64) NOT NULL UNIQUE
);

-- messageId: i 16 byte del GUID
CREATE TABLE LogMessages (
	messageId BINARY(16) NOT NULL PRIMARY KEY,
	logLevelFK INT NOT NULL,
	bookFK INT NOT NULL,
	applicationName VARCHAR(255),
	logMessage TEXT,
	logDate DATETIME,
	KEY (applicationName, logDate),
	FOREIGN KEY (bookFK) REFERENCES Books (bookId)
);

CREATE TABLE LogAttributes (
	messageFK BINARY(16) NOT NULL,
	name VARCHAR(255),
	value TEXT,
	FOREIGN KEY (messageFK) REFERENCES LogMessages (messageId)
);

INSERT INTO Books (bookName) VALUES ('Default');

-- l'utente dei servizi di base (dbuser/dbpwd del registro)
DROP USER IF EXISTS 'experience'@'localhost', 'experience'@'127.0.0.1';
CREATE USER 'experience'@'localhost' IDENTIFIED BY 'experience';
CREATE USER 'experience'@'127.0.0.1' IDENTIFIED BY 'experience';
GRANT ALL ON Auth.* TO 'experience'@'localhost', 'experience'@'127.0.0.1';
GRANT ALL ON event.* TO 'experience'@'localhost', 'experience'@'127.0.0.1';
GRANT ALL ON Log.* TO 'experience'@'localhost', 'experience'@'127.0.0.1';
-- il driver legge da mysql.proc i tipi dei parametri di spTraceEvent
GRANT SELECT ON mysql.proc TO 'experience'@'localhost', 'experience'@'127.0.0.1';
