// Stand-in IDL for the remote services' Thrift definitions that the first commit
// lacks (the generated com.elratix.generated bindings), written from how the code
// uses them.

namespace java com.elratix.generated

enum TimelineEventType {
  TRADE_START=1,
  TRADE_END=2,
  AUCTION_START=3,
  AUCTION_END=4
}

enum MDResponseStatus {
  OK=0,
  NODATA=1,
  TRY_LATER=2,
  REJECT=3
}

enum SecurityType {
  SYMBOL=1,
  ISIN=2,
  NATIVE_EXCHANGE_TICKER=3,
  BOURSE_CODE=4,
  VALOREN=5,
  SEDOL=6,
  CUSIP=7,
  RIC=8
}

enum DurationUnit {
  PERIOD=1,
  MILLISECOND=2,
  SECOND=3,
  MINUTE=4,
  HOUR=5,
  DAY=6
}

struct Instant {
  1: required i64 seconds,
  2: optional i32 nanos
}

struct TimelineEvent {
  1: TimelineEventType eventType,
  2: Instant eventInstant,
  3: optional string mic,
  4: optional string umic
}

struct SecurityIdentifier {
  1: SecurityType securityType,
  2: string securityID
}

struct ListingDesc {
  1: optional i64 ctsListingID,
  2: optional string searchSecurityID,
  3: optional SecurityType searchSecurityType,
  4: optional string market,
  5: optional string segment,
  6: optional i32 marketBusinessDay,
  7: optional bool cacheRefresh,
  8: optional list<SecurityIdentifier> xigniteDetails,
  9: optional string isin,
  10: optional string mic,
  11: optional string umic,
  12: optional string symbol,
  13: optional string currency,
  14: optional double openPrice,
  15: optional double prevClosePrice,
  16: optional string nativeExchangeTicker,
  17: optional string underlyingIsin,
  18: optional string contractSize,
  19: optional string exchangeName,
  20: optional string assetClass
}

struct ListingRefResponse {
  1: MDResponseStatus status,
  2: optional list<ListingDesc> listingDescs,
  3: optional bool isCacheResponse,
  4: optional string statusMessage
}

struct PostOpenData {
  1: optional i64 listingId,
  2: optional i32 marketBusinessDay,
  3: optional double adv30,
  4: optional double prevDayTradedVolume,
  5: optional double auctionPrice,
  6: optional double auctionQty,
  7: optional double openPrice,
  8: optional double prevClosePrice,
  9: optional double high,
  10: optional double low
}

struct PostOpenDataResponse {
  1: MDResponseStatus status,
  2: optional string statusMessage,
  3: optional list<PostOpenData> postOpenDataList
}

struct InstrumentDesc {
  1: optional string instrumentId,
  2: optional string market,
  3: optional string segment,
  4: optional string assetClass,
  5: optional string sourceID,
  6: optional string sourceName,
  7: optional map<string,string> security,
  8: optional map<string,string> quote
}

struct SecuritiesAndQuoteQuery {
  1: optional string instrumentId,
  2: optional map<string,string> searchSecurities,
  3: optional map<string,string> xigniteSearchSecurities,
  4: optional string market,
  5: optional string segment,
  6: optional string currencyCode,
  7: optional i32 marketBusinessDay,
  8: optional string idcSourceID,
  9: optional bool cacheRefresh,
  10: optional bool returnOldData
}

struct SecuritiesAndQuoteResponse {
  1: MDResponseStatus status,
  2: optional map<string,InstrumentDesc> instruments,
  3: optional bool isCachedResponse
}

service DateRollService {
  i64 getMarketBusinessDate(1: i64 calendarVersion, 2: string region, 3: string mic, 4: string umic, 5: string calendarName, 6: Instant instant),
  list<TimelineEvent> getMarketTimeLineInfo(1: i64 calendarVersion, 2: string region, 3: string mic, 4: string umic, 5: string calendarName, 6: Instant instant, 7: i32 dayOffset, 8: TimelineEventType eventType)
}

service BenchmarkService {
  PostOpenDataResponse isBenchmarkDataDownloadComplete(1: i32 marketBusinessDay, 2: string region, 3: string mic, 4: string umic, 5: string instrumentId),
  PostOpenDataResponse getPostOpenBenchmarkData(1: i32 marketBusinessDay, 2: string region, 3: string mic, 4: string segment, 5: string instrumentId),
  PostOpenDataResponse getClosePrice(1: i32 marketBusinessDay, 2: string listingId)
}

service TickDataService {
  Instant ping()
}

service ListingRefService {
  ListingRefResponse expandListingDesc(1: ListingDesc listingDesc)
}
