-- Tables of the test application (the library caller's part), made anew on each run.
DROP TABLE IF EXISTS test_item, test_item_tag, test_log, test_member;

CREATE TABLE IF NOT EXISTS test_item (
  item_id BIGINT NOT NULL PRIMARY KEY,
  title VARCHAR(100),
  price DECIMAL(10,2),
  qty INT,
  colors VARCHAR(100),
  date_created DATETIME,
  active TINYINT(1),
  document VARCHAR(100)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS test_item_tag (
  item_id BIGINT NOT NULL,
  tag VARCHAR(50) NOT NULL,
  sequence_order INT NOT NULL
);

CREATE TABLE IF NOT EXISTS test_log (
  item_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  message VARCHAR(200)
) ENGINE=MyISAM;

CREATE TABLE IF NOT EXISTS test_member (
  user_key BIGINT NOT NULL PRIMARY KEY,
  nickname VARCHAR(100)
);
