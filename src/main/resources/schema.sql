CREATE TABLE IF NOT EXISTS t_gptas_ideaplugin (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fversiondes VARCHAR,
    fislatest INT
);
