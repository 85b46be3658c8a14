-- PostgreSQL schema of the job control database, with the Status rows that the code reads.
CREATE TABLE status (
    status_id   integer PRIMARY KEY,
    description varchar(32) NOT NULL
);

CREATE TABLE owner (
    owner_id   integer PRIMARY KEY,
    user_name  varchar(32) NOT NULL UNIQUE,
    first_name varchar(64),
    last_name  varchar(64),
    email      varchar(128),
    telephone  varchar(32)
);

CREATE TABLE executable (
    exec_id     integer PRIMARY KEY,
    name        varchar(64) NOT NULL,
    version     varchar(32),
    description varchar(255)
);

CREATE TABLE host (
    host_id integer PRIMARY KEY,
    name    varchar(255) NOT NULL UNIQUE
);

CREATE TABLE task (
    task_id         integer PRIMARY KEY,
    name            varchar(32) NOT NULL,
    description     varchar(255) NOT NULL,
    owner_id        integer NOT NULL REFERENCES owner,
    priority        integer NOT NULL,
    submission_time timestamp
);

CREATE TABLE job (
    job_id              integer PRIMARY KEY,
    task_id             integer NOT NULL REFERENCES task ON DELETE CASCADE,
    low                 integer NOT NULL,
    high                integer NOT NULL,
    operator            varchar(3) NOT NULL,
    exec_id             integer NOT NULL REFERENCES executable,
    status_id           integer NOT NULL REFERENCES status,
    start_time          timestamp,
    completion_time     timestamp,
    input_name          varchar(255),
    output_name         varchar(255),
    error_name          varchar(255),
    command_template    varchar(255) NOT NULL,
    work_directory_name varchar(255),
    environment         varchar(255),
    max_retry_count     integer NOT NULL,
    retry_count         integer NOT NULL,
    exit_value          integer NOT NULL
);

CREATE TABLE job_host (
    job_id  integer NOT NULL REFERENCES job ON DELETE CASCADE,
    host_id integer NOT NULL REFERENCES host ON DELETE CASCADE,
    PRIMARY KEY (job_id, host_id)
);

CREATE SEQUENCE executable_seq;
CREATE SEQUENCE owner_seq;
CREATE SEQUENCE host_seq;
CREATE SEQUENCE task_seq;
CREATE SEQUENCE job_seq;

INSERT INTO status (status_id, description) VALUES
    (1, 'ready'), (3, 'started'), (4, 'completed'), (5, 'failed');
