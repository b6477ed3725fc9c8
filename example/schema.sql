CREATE TABLE user_info (id INT PRIMARY KEY, user_name VARCHAR(50), age INT);
CREATE TABLE dept (code VARCHAR(10) PRIMARY KEY, dept_name VARCHAR(50));
CREATE TABLE operation_log (message VARCHAR(200), created_at TIMESTAMP);
