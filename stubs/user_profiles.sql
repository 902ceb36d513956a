-- Stand-in for the table of the network's login plug-in (another program, not part of UBungee):
-- one row per player name, written at each login by stubs/proxy/standin/LoginStandIn.java.
CREATE TABLE IF NOT EXISTS `user_profiles` (
  `lastNickname` VARCHAR(16) NOT NULL PRIMARY KEY,
  `premiumId` CHAR(36) NULL,
  `firstAddress` VARCHAR(45) NOT NULL,
  `lastAddress` VARCHAR(45) NOT NULL,
  `firstSeen` DATETIME NOT NULL,
  `lastSeen` DATETIME NOT NULL
);
