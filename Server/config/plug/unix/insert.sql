-- The sample plug records its platform in the Eprise database (the table is made on first use).
CALL PUBLIC.EXECUTE_SQL_IGNORE_ERR('CREATE TABLE &&DATABASE..PlatformPlug (name VARCHAR(32) NOT NULL, version VARCHAR(16), revision VARCHAR(16))')
/
DELETE FROM &&DATABASE..PlatformPlug WHERE name = 'unix'
/
INSERT INTO &&DATABASE..PlatformPlug VALUES ('unix', '8.0', '1')
/
