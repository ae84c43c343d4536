-- The sample database that the pipeline stand-in's queries run on (MariaDB).
DROP DATABASE IF EXISTS sample;
CREATE DATABASE sample;
USE sample;
CREATE TABLE protein (
    accession VARCHAR(16) PRIMARY KEY,
    gene_name VARCHAR(32) NOT NULL,
    organism VARCHAR(64) NOT NULL,
    length INT NOT NULL
);
INSERT INTO protein VALUES
    ('Q6GZX4', 'FV3-001R', 'Frog virus 3', 256),
    ('Q6GZX3', 'FV3-002L', 'Frog virus 3', 320),
    ('Q197F8', 'IIV3-003R', 'Invertebrate iridescent virus 3', 458);
