DROP TABLE IF EXISTS dbmpi_sample
CREATE TABLE dbmpi_sample (MONITOR VARCHAR(32), OBJECT VARCHAR(32), VALUE DOUBLE, NOTE VARCHAR(32))
INSERT INTO dbmpi_sample VALUES ('DB_SESSIONS', 'plugtest', 7, 'from MariaDB'), ('DB_SIZE_MB', 'plugtest', 12.5, 'from MariaDB')
