/* status of the database, then one value per tablespace */
select '1' as VALUE from DUAL;
SELECT 'ORA_TBS_USED' AS MONITOR, TABLESPACE_NAME AS OBJECT, USED_PCT AS VALUE, FILES FROM TABLESPACE_USAGE
