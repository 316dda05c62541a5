-- Data-load summary rows written by FileBasedDataLoadSummaryUpdater (one versioned row per file
-- load and business date) and ActiveMQDataLoadSummaryUpdater (FileName ACTIVE_MQ_<start time>).
DROP TABLE IF EXISTS dataloadsummary;

CREATE TABLE dataloadsummary (
  Id INT AUTO_INCREMENT PRIMARY KEY,
  FileName VARCHAR(255),
  ProcessStartTime DATETIME,
  ProcessEndTime DATETIME,
  TotalTransactions INT,
  FailedTransactions INT,
  versionID INT,
  FileReceivedDate VARCHAR(32),
  BusinessDate VARCHAR(10),
  BusinessDateTxnCount INT
);
