-- Tables that UBungee reads and writes (MySQL / MariaDB).

CREATE TABLE IF NOT EXISTS `player` (
  `uuid` VARCHAR(36) NOT NULL PRIMARY KEY,
  `playername` VARCHAR(16) NOT NULL,
  `rankname` VARCHAR(32) NOT NULL DEFAULT 'Joueur',
  `prefix` VARCHAR(64) NULL,
  `welcome` VARCHAR(255) NULL,
  `chattag` VARCHAR(64) NULL,
  `discordid` BIGINT NULL,
  `clanid` INT NULL,
  `clanprefix` VARCHAR(64) NULL,
  `clanrank` VARCHAR(16) NULL,
  `firstjoin` INT NOT NULL,
  `lastjoin` INT NOT NULL,
  `timeplayed` INT NOT NULL DEFAULT 0,
  `status` TINYINT(1) NULL,
  `ip` VARCHAR(45) NULL,
  `msg` TINYINT(1) NULL,
  `friendrequest` TINYINT(1) NULL,
  KEY `playername` (`playername`)
);

CREATE TABLE IF NOT EXISTS `friends` (
  `player_uuid` VARCHAR(36) NOT NULL,
  `player_name` VARCHAR(16) NOT NULL,
  `friend_uuid` VARCHAR(36) NOT NULL,
  `friend_name` VARCHAR(16) NOT NULL,
  PRIMARY KEY (`player_uuid`, `friend_uuid`)
);

CREATE TABLE IF NOT EXISTS `clan` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(16) NOT NULL,
  `tag` VARCHAR(16) NOT NULL,
  `prefix` VARCHAR(64) NOT NULL,
  `status` VARCHAR(16) NOT NULL DEFAULT 'public',
  `description` VARCHAR(255) NULL,
  `motd` VARCHAR(255) NULL,
  `createdby` VARCHAR(16) NOT NULL,
  `createdbyuuid` VARCHAR(36) NOT NULL,
  `datecreated` VARCHAR(32) NOT NULL,
  `membersize` INT NOT NULL DEFAULT 1,
  `xp` INT NOT NULL DEFAULT 0,
  `xpday` INT NOT NULL DEFAULT 0,
  `xpweek` INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `blocksumo` (
  `uuid` VARCHAR(36) NOT NULL PRIMARY KEY,
  `kills_week` INT NOT NULL DEFAULT 0,
  `deads_week` INT NOT NULL DEFAULT 0,
  `kills_month` INT NOT NULL DEFAULT 0,
  `deads_month` INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `fightffa` LIKE `blocksumo`;

CREATE TABLE IF NOT EXISTS `oneshot` LIKE `blocksumo`;
