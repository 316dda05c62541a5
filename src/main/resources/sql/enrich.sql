-- Enrichers II: market timing (market, umarket), trader interactions (interactions) and macro
-- statistics (macrostatistictype, macrostatistic).
DROP TABLE IF EXISTS market;
DROP TABLE IF EXISTS umarket;
DROP TABLE IF EXISTS interactions;
DROP TABLE IF EXISTS macrostatistic;
DROP TABLE IF EXISTS macrostatistictype;

-- One row per MIC: opening and closing time of day in the market's Timezone, market data Delay in ms.
CREATE TABLE market (
  MIC VARCHAR(16) NOT NULL PRIMARY KEY,
  OpenTime TIME,
  CloseTime TIME,
  Timezone VARCHAR(64),
  Delay INT
);

-- One row per market segment (umic), which takes the time zone of its parent MIC.
CREATE TABLE umarket (
  umic VARCHAR(16) NOT NULL PRIMARY KEY,
  MIC VARCHAR(16),
  OpenTime TIME,
  CloseTime TIME,
  Delay INT
);

CREATE TABLE interactions (
  trader_id VARCHAR(64) NOT NULL,
  isin VARCHAR(32) NOT NULL,
  interaction_time DATETIME NOT NULL,
  score DOUBLE NOT NULL,
  KEY interactions_trader_isin (trader_id, isin, interaction_time)
);

-- aggregation_level picks the instrument group: LISTING (INSTRUMENTID) or ISIN.
CREATE TABLE macrostatistictype (
  name VARCHAR(64) NOT NULL PRIMARY KEY,
  aggregation_level VARCHAR(16) NOT NULL
);

CREATE TABLE macrostatistic (
  type VARCHAR(64) NOT NULL,
  instrument_group_id VARCHAR(64) NOT NULL,
  account VARCHAR(64) NOT NULL,
  market_business_day INT NOT NULL,
  value DOUBLE NOT NULL,
  PRIMARY KEY (type, instrument_group_id, account, market_business_day)
);
