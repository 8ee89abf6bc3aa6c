-- Tables that the library's own SQL names (MariaDB / MySQL).
CREATE TABLE IF NOT EXISTS sequence_table (
  sequence_name VARCHAR(100) NOT NULL PRIMARY KEY,
  sequence_value BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS security_users (
  user_key BIGINT NOT NULL PRIMARY KEY,
  user_type VARCHAR(50),
  username VARCHAR(100) NOT NULL UNIQUE,
  password VARCHAR(100),
  last_login_dt DATETIME,
  current_login_dt DATETIME
);
