/*
 * Models one message as a flat set of string fields, each defaulting to the empty string, and
 * turns those fields into row values for four tables: EXECUTION, ORDER_VERSION, ACCOUNT and
 * PRODUCT. A concrete message overrides only the accessors it carries. toTableList reads the
 * accessors in a fixed order for the requested table and packs them into a Guava ImmutableList.
 * getTablesPrimaryKeys joins that table's key accessor with TENANT_CD. Many accessors appear in
 * more than one table's list, so a single override can fill columns in several rows; the trait
 * itself keeps no state.
 */
package com.elratix.integration.udmMapping.udmMessage

import com.google.common.collect.ImmutableList
import com.elratix.integration.transport.UdmTablesEnum

/**
 * Every accessor is a def that returns "", so an implementation overrides just the values it has,
 * and every other column comes out as "". An override may be a val or a def; a def is evaluated
 * again each time toTableList or getTablesPrimaryKeys calls it. An override must not return null
 * for a table that is flattened, because Guava's ImmutableList.of throws NullPointerException on a
 * null element.
 */
trait UdmMessage {
  // #####################
  //    UDM ELEMENTS
  // #####################
  def executionGlobalDateTime: String = ""
  /**
   * Read only by the EXECUTION row, between SEQUENCE_NUMBER and SETTLEMENT_QTY.
   */
  def settleDate: String = ""
  /**
   * Shared by the ACCOUNT and PRODUCT rows. One override lands in both, so a message that fills
   * both tables gives them the same maturity date.
   */
  def maturityDate: String = ""
  /**
   * Read only by ACCOUNT, in the slot between ACCOUNT_MIDDLE_NAME and ACCOUNT_NUMBER.
   */
  def accountName: String = ""
  /**
   * Read only by PRODUCT, between PRODUCT_DESC_LINE_2 and PRODUCT_SUB_TYPE_CD.
   */
  def productName: String = ""
  def xref: String = ""
  /**
   * Read only by PRODUCT, directly after maturityDate.
   */
  def maturityRate: String = ""
  /**
   * origCurrExePrice, origCurrPrincipalAmt and accruedInterest feed the EXECUTION row only. The
   * EXECUTION principal column reads origCurrPrincipalAmt, so that is the accessor to override for
   * it.
   */
  def origCurrExePrice: String = ""
  def origCurrPrincipalAmt: String = ""
  def accruedInterest: String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. In the execution row it comes after
   * TIME_TO_MATURITY; in the order row it comes after PORTFOLIO_ID.
   */
  def venueCd: String = ""
  /**
   * traderKey and deskId are each read by both EXECUTION and ORDER_VERSION, so one override fills
   * the trader and desk columns of both rows.
   */
  def traderKey: String = ""
  def deskId: String = ""
  /**
   * The EXECUTION currency column reads originalCurrencyCd, while ORDER_VERSION and PRODUCT read
   * origCurrencyCd. These are separate accessors, so a message that feeds execution rows as well
   * as order or product rows must override both.
   */
  def originalCurrencyCd: String = ""
  def transTypeCd: String = ""
  /**
   * Read by EXECUTION, ORDER_VERSION and PRODUCT. In PRODUCT it sits between INVESTMENT_GRADE_CD
   * and INCREMENT_PRICE, separate from primaryExchangeCd.
   */
  def exchangeCd: String = ""
  /**
   * Read only by ORDER_VERSION, right after ORDER_ENTRY_GLOBAL_DATE_TIME.
   */
  def orderGlobalDateTime: String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION.
   */
  def orderTypeCd: String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. In both rows it sits just before REPORTED_DATE.
   */
  def previousTransactionKey: String = ""
  /**
   * Read only by ORDER_VERSION, after origCurrencyCd.
   */
  def origCurrLimitPrice: String = ""
  /**
   * Read only by ORDER_VERSION, between BASE_CURR_ORDER_PRIN_AMOUNT and
   * BASE_ORDER_CLOSE_EXP_DATE_TIME. The upper-case name is referenced as it stands in that list.
   */
  def BASE_CURR_STOP_PRICE: String = ""
  /**
   * Read only by EXECUTION, directly after orderID.
   */
  def origExeVolume: String = ""
  /**
   * Read only by PRODUCT. It is a column of its own alongside exchangeCd, which PRODUCT also
   * reads.
   */
  def primaryExchangeCd: String = ""
  /**
   * Read only by PRODUCT, in the column just before PRODUCT_XREF_TYPE.
   */
  def xrefID: String = ""
  def xrefType: String = ""
  /**
   * Read only by PRODUCT, after PRODUCT_SUB_TYPE_CD.
   */
  def productTypeCd: String = ""
  /**
   * Read only by ORDER_VERSION, between QUANTITY and orderTypeCd.
   */
  def orderTermCd: String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION.
   */
  def directionCd: String = ""
  /**
   * Feeds a column in EXECUTION, ORDER_VERSION and ACCOUNT, and is the first half of the ACCOUNT
   * primary key built by getTablesPrimaryKeys. Left at "", the ACCOUNT key reduces to TENANT_CD
   * alone.
   */
  def accountKey: String = ""
  def origCurrencyCd: String = ""
  /**
   * Read only by EXECUTION. The execution primary key uses executionKey, not this accessor.
   */
  def executionID: String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION.
   */
  def businessDate: String = ""
  /**
   * recordTypeCd and exeQuantity are read only by EXECUTION. The order row's quantity comes from
   * QUANTITY instead.
   */
  def recordTypeCd: String = ""
  def exeQuantity: String = ""
  def exchangeID: String = ""
  /**
   * Read only by PRODUCT, after ORIG_CURR_STRIKE_PRICE.
   */
  def symbol: String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. In both rows it follows businessDate.
   */
  def CAPACITY_CD: String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. In both rows it is followed by TRANSACTION_CODE_CD.
   */
  def tradingServiceCd: String = ""
  def price: String = ""
  /**
   * Feeds a column in EXECUTION, ORDER_VERSION and PRODUCT. It is also the first column of the
   * PRODUCT row and the first half of the PRODUCT primary key.
   */
  def productKey: String = ""
  /**
   * parentOrderID and orderID are each read by both EXECUTION and ORDER_VERSION.
   */
  def parentOrderID: String = ""
  def orderID: String = ""
  /**
   * First column of the EXECUTION row and the first half of the EXECUTION primary key. Setting it
   * changes both outputs together.
   */
  def executionKey: String = ""
  /**
   * cusipId, sedolId and isinId are read only by PRODUCT, at separate positions in that row rather
   * than side by side.
   */
  def cusipId: String = ""
  def sedolId: String = ""
  def isinId: String = ""
  // #####################
  //        NEW UDM
  // #####################
  def ORDER_BASE_DELTA_VOLUME:String = ""
  /**
   * Read only by EXECUTION, between ORIG_DELTA_VOLUME and ORIG_PROFILE_AVG_DAILY_VOLUME.
   */
  def EXEC_BASE_DELTA_VOLUME:String = ""
  /**
   * Unlike the delta volumes above, this one accessor feeds both EXECUTION and ORDER_VERSION. Its
   * base-currency partner, BASE_PROFILE_AVG_DAILY_VOLUME, follows it in both rows.
   */
  def ORIG_PROFILE_AVG_DAILY_VOLUME:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. In each row it sits between STRATEGY_TYPE_CD and
   * EXCLUDE_FROM_PROFILE.
   */
  def STRATEGY_PRODUCT_KEY:String = ""
  /**
   * First column of the ORDER_VERSION row. It comes before ORDER_VERSION_KEY and TENANT_CD, so the
   * order row does not start with its key the way the other three rows do.
   */
  def ORDER_EXPIRE_DATE:String = ""
  def BASE_LIMIT_HIGH_PRICE:String = ""
  def ORIG_LIMIT_HIGH_PRICE:String = ""
  def BASE_CURR_LIMIT_PRICE:String = ""
  def BASE_CURR_ORDER_PRIN_AMOUNT:String = ""
  def BASE_ORDER_CLOSE_EXP_DATE_TIME:String = ""
  def BASE_LIMIT_LOW_PRICE:String = ""
  def BASE_ORDER_DATE_TIME:String = ""
  def BASE_ORDER_ENTRY_DATE_TIME:String = ""
  /**
   * Read only by ORDER_VERSION. The mixed-case name is referenced in that list exactly as
   * declared.
   */
  def CLEARING_BROKER_Account_Key:String = ""
  def CONTRACT_DATA_TYPE_ID:String = ""
  def IS_DARK_POOL_ORDER:String = ""
  def DISPLAY_QUANTITY:String = ""
  def CHANNEL_CD:String = ""
  def INSTRUCTION_TYPE_CD:String = ""
  def IS_CONTINUOUS:String = ""
  def IS_HELD:String = ""
  def IS_INSIDERS_ORDER:String = ""
  def IS_SIDE_BY_SIDE:String = ""
  def IS_VENUE_OVERRIDE:String = ""
  def LIMIT_HIGH_PRICE:String = ""
  def LIMIT_LOW_PRICE:String = ""
  /**
   * MINIMUM_QUANTITY and MINIMAL_QUANTITY, the latter declared further down, are separate
   * accessors. ORDER_VERSION reads both into two different columns.
   */
  def MINIMUM_QUANTITY:String = ""
  def ORDER_CLOSE_EXPIRE_DATE_TIME:String = ""
  def ORDER_LOCAL_DATE_TIME:String = ""
  def ORDER_ENTRY_LOCAL_DATE_TIME:String = ""
  /**
   * Read only by ORDER_VERSION, after orderID.
   */
  def QUANTITY:String = ""
  def ORDER_VERSION:String = ""
  def ORIG_CURR_ORDER_PRIN_AMOUNT:String = ""
  def PARENT_CHILD_TYPE_IND:String = ""
  def PRICE_INSTRUCTION_CD:String = ""
  def SECONDARY_DISPLAY_QUANTITY:String = ""
  def LOCAL_TIME_ZONE_CD:String = ""
  /**
   * The ORDER_CUSTOM_ accessors are read only by ORDER_VERSION, in numeric order within each type,
   * starting right after TRANSACTION_CODE_CD.
   */
  def ORDER_CUSTOM_BOOLEAN_01:String = ""
  def ORDER_CUSTOM_BOOLEAN_02:String = ""
  def ORDER_CUSTOM_DATE_01:String = ""
  def ORDER_CUSTOM_DATE_02:String = ""
  def ORDER_CUSTOM_DATE_03:String = ""
  def ORDER_CUSTOM_DOUBLE_01:String = ""
  def ORDER_CUSTOM_DOUBLE_02:String = ""
  def ORDER_CUSTOM_DOUBLE_03:String = ""
  def ORDER_CUSTOM_DOUBLE_04:String = ""
  def ORDER_CUSTOM_DOUBLE_05:String = ""
  def ORDER_CUSTOM_DOUBLE_06:String = ""
  def ORDER_CUSTOM_DOUBLE_07:String = ""
  def ORDER_CUSTOM_DOUBLE_08:String = ""
  def ORDER_CUSTOM_MEDIUM_STRING_01:String = ""
  def ORDER_CUSTOM_SMALL_STRING_01:String = ""
  def ORDER_CUSTOM_SMALL_STRING_02:String = ""
  def ORDER_CUSTOM_SMALL_STRING_03:String = ""
  def ORDER_CUSTOM_SMALL_STRING_04:String = ""
  def ORDER_CUSTOM_SMALL_STRING_05:String = ""
  def ORDER_CUSTOM_SMALL_STRING_06:String = ""
  def ORDER_CUSTOM_SMALL_STRING_07:String = ""
  def ORDER_CUSTOM_SMALL_STRING_08:String = ""
  def ORDER_CUSTOM_SMALL_STRING_09:String = ""
  def ORDER_CUSTOM_SMALL_STRING_10:String = ""
  def ORDER_CUSTOM_SMALL_STRING_11:String = ""
  def ORDER_CUSTOM_SMALL_STRING_12:String = ""
  def ORDER_CUSTOM_SMALL_STRING_13:String = ""
  def ORDER_CUSTOM_SMALL_STRING_14:String = ""
  /**
   * ORIG_VOLUME_UOM_CD and ORIG_VOLUME are read only by ORDER_VERSION, next to each other after
   * CALL_PUT_CD.
   */
  def ORIG_VOLUME_UOM_CD:String = ""
  def ORIG_VOLUME:String = ""
  def ORIG_LIMIT_LOW_PRICE:String = ""
  def OPP_TYPE_CD:String = ""
  def ORDER_ENTRY_GLOBAL_DATE_TIME:String = ""
  def MINIMAL_QUANTITY:String = ""
  def MAX_ORDER_QUANTITY_SHOW:String = ""
  def MARKET_ORDER_ID:String = ""
  def ORDER_COMMENT:String = ""
  def ORIG_PRICE_UOM_CD:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. In the execution row it comes just before
   * PARENT_EXECUTION_ID.
   */
  def PORTFOLIO_ID:String = ""
  def PEGGED_OFFSET_AMOUNT:String = ""
  def POSITION_EFFECT_IND:String = ""
  def CONTRACT_DATA_TYPE_IND:String = ""
  def IS_AUTOMATIC:String = ""
  /**
   * BASE_VOLUME and BASE_VOLUME_UOM_CD are read only by ORDER_VERSION. The execution row uses
   * BASE_EXE_VOLUME and BASE_EXE_VOLUME_UOM_CD.
   */
  def BASE_VOLUME:String = ""
  def BASE_VOLUME_UOM_CD:String = ""
  def ORDER_INSTRUCTION_CD:String = ""
  def FX_COUNTER_CURR_PRIN_AMOUNT:String = ""
  /**
   * Last column of the ORDER_VERSION row, after EXCLUDE_FROM_PROFILE.
   */
  def ORDER_ENTRY_BUSINESS_DATE:String = ""
  /**
   * The accessors from here through PIN_UPDATE_DATE are read only by ACCOUNT. That row also pulls
   * in shared accessors declared elsewhere: AGG_UNIT_CD, CLEARING_FIRM_ID, IS_ACTIVE,
   * IS_TO_BE_DELETED, ISSUER_KEY, maturityDate, REGION_CD, SECTOR_CD, SOURCE_SYSTEM_CD and
   * ROW_UPDATE_DATE.
   */
  def ACCOUNT_CATEGORY_CD:String = ""
  def ACCOUNT_CLASSIFICATION_CD:String = ""
  def ACCOUNT_FIRST_NAME:String = ""
  def ACCOUNT_LAST_NAME:String = ""
  def ACCOUNT_MAIDEN_NAME:String = ""
  def ACCOUNT_MIDDLE_NAME:String = ""
  def ACCOUNT_NUMBER:String = ""
  def ACCOUNT_OPENING_CHANNEL_CD:String = ""
  def ACCOUNT_OTHER_NAME:String = ""
  def ACCOUNT_PRODUCT_CD:String = ""
  def ACCOUNT_SOURCE_TYPE_CD:String = ""
  def ACCOUNT_STATUS_CD:String = ""
  def ACCOUNT_SUB_PRODUCT_CD:String = ""
  def ACCOUNT_TYPE_CD:String = ""
  def ACCT_CURR_CD:String = ""
  def ACCT_CURR_CREDIT_LIMIT:String = ""
  def ACCT_CURR_ST_ACCOUNT_ACTIVITY:String = ""
  def ACCT_CURR_ST_ACCOUNT_VALUE:String = ""
  def ACCT_CURR_ST_LIQUID_NET_WORTH:String = ""
  def ACCT_CURR_ST_TOTAL_NET_WORTH:String = ""
  def AGG_UNIT_CATEGORY_ID:String = ""
  def APPROVE_DATE:String = ""
  def ATM_OVERDRAFT:String = ""
  def BASE_CURR_CREDIT_LIMIT:String = ""
  def BASE_CURR_ST_ACCOUNT_ACTIVITY:String = ""
  def BASE_CURR_ST_ACCOUNT_VALUE:String = ""
  def BASE_CURR_ST_LIQUID_NET_WORTH:String = ""
  def BASE_CURR_ST_TOTAL_NET_WORTH:String = ""
  def BUSINESS_UNIT_CD:String = ""
  def CLIENT_SOPHISTICATION_CD:String = ""
  def COMMISSION_GROUP_CD:String = ""
  def COMPANY_ID:String = ""
  def ACCOUNT_CUSTOMER_TYPE:String = ""
  /**
   * The spelling is referenced as it stands in the ACCOUNT list, so renaming it means changing
   * both places.
   */
  def DISBURSMENT_AMOUNT:String = ""
  def EFFECTIVE_DATE:String = ""
  def EMPLOYEE_KEY:String = ""
  def EXPIRATION_DATE:String = ""
  def FACE_AMOUNT:String = ""
  def FEE_BASED_ENROLL_DATE:String = ""
  def FEE_BASED_TERM_DATE:String = ""
  def FINANCIAL_INSTITUTION_CD:String = ""
  def HOLDING_BRANCH_KEY:String = ""
  def HOUSEHOLD_ID:String = ""
  def INITIAL_SOURCE_OF_FUND_CD:String = ""
  def INVESTMENT_EXPERIENCE_COM:String = ""
  def INVESTMENT_EXPERIENCE_DEFAULT:String = ""
  def INVESTMENT_EXPERIENCE_EQ:String = ""
  def INVESTMENT_EXPERIENCE_FI:String = ""
  def INVESTMENT_EXPERIENCE_FOREX:String = ""
  def INVESTMENT_EXPERIENCE_MUF:String = ""
  def INVESTMENT_EXPERIENCE_OPT:String = ""
  def INVESTMENT_OBJECTIVE_1_CD:String = ""
  def INVESTMENT_OBJECTIVE_2_CD:String = ""
  def INVESTMENT_OBJECTIVE_3_CD:String = ""
  def INVESTMENT_OBJECTIVE_CD:String = ""
  def INVESTMENT_TIME_HORIZON:String = ""
  def IS_ANONYMOUS_ACCOUNT:String = ""
  def IS_ARP:String = ""
  def IS_DISCRETIONARY:String = ""
  def IS_DIVIDEND:String = ""
  def IS_DVP_RVP:String = ""
  def IS_EMPLOYEE_ACCOUNT:String = ""
  def IS_ERROR_ACCOUNT:String = ""
  def IS_FOREIGN_FINANCIAL_ORG:String = ""
  def IS_INSTITUTIONAL:String = ""
  def IS_LIST_POST:String = ""
  def IS_MANAGED_ACCOUNT:String = ""
  def IS_MARGIN_ACCOUNT:String = ""
  def IS_NON_OPERATING_ENTITY:String = ""
  def IS_NON_PHYSICAL_ADDRESS:String = ""
  def IS_NON_RESIDENT:String = ""
  def IS_ONLINE_ACCOUNT:String = ""
  def IS_OPTION_APPROVED:String = ""
  def IS_PASSIVELY_MANAGED:String = ""
  def IS_PEP:String = ""
  def IS_POS_PAY:String = ""
  def IS_QIB:String = ""
  def IS_QUALIFIED:String = ""
  def IS_SEEKING_INVESTMENT_ADVICE:String = ""
  def IS_SENSITIVE_SECTOR:String = ""
  def IS_SINGLE_JOINT:String = ""
  def IS_SOFT_DOLLAR:String = ""
  def IS_STREET_SIDE:String = ""
  def IS_SUSPECT:String = ""
  def IS_TRADING_EXPERIENCE:String = ""
  def IS_VA_ACCOUNT_FLAG:String = ""
  def IS_WITH_STANDING_TRANSFERS:String = ""
  def ISSUE_STATE_PROVINCE_CD:String = ""
  def LAST_REVIEW_DATE:String = ""
  def LIQUIDITY_NEEDS:String = ""
  def MAIL_CODE_CD:String = ""
  /**
   * Read only by ACCOUNT, between MAIL_CODE_CD and maturityDate. The mixed-case name is used as
   * declared.
   */
  def MASTER_Account_Key:String = ""
  def NUMBER_OF_LOANS:String = ""
  def NUMBER_OF_RELATED_PARTIES:String = ""
  def ONGOING_SOURCE_OF_FUND_CD:String = ""
  def OPENING_BRANCH_KEY:String = ""
  def OPTION_APPROVAL_LEVEL_CD:String = ""
  def OVERDRAFT_LIMIT:String = ""
  def PAYMENT_DUE_DATE:String = ""
  def PAYMENT_SCHEDULE_ID:String = ""
  def PEER_CD:String = ""
  def PREMIUM_AMOUNT:String = ""
  def PRIMARY_PARTY_KEY:String = ""
  def PRIMARY_REPRESENTATIVE_KEY:String = ""
  def REGION_ID:String = ""
  def REINSTATEMENT_DATE:String = ""
  def REOPEN_DATE:String = ""
  def SEGMENT_CD:String = ""
  def STATE_529_CD:String = ""
  def STATEMENT_DATE:String = ""
  def SURRENDER_AMOUNT:String = ""
  def SURRENDER_PENALTY_AMOUNT:String = ""
  def TAX_BRACKET_CD:String = ""
  def VERIFICATION_DATE:String = ""
  def VERIFICATION_STATUS_ID:String = ""
  def SAM_POPULATION_GROUP_CD:String = ""
  def SAM_ACCOUNT_ACTIVITY:String = ""
  /**
   * The ACCOUNT_CUSTOM_ accessors fill the ACCOUNT row in numeric order within each type: boolean,
   * date, double, integer, medium string, then small string.
   */
  def ACCOUNT_CUSTOM_BOOLEAN_01:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_02:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_03:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_04:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_05:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_06:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_07:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_08:String = ""
  def ACCOUNT_CUSTOM_BOOLEAN_09:String = ""
  def ACCOUNT_CUSTOM_DATE_01:String = ""
  def ACCOUNT_CUSTOM_DATE_02:String = ""
  def ACCOUNT_CUSTOM_DATE_03:String = ""
  def ACCOUNT_CUSTOM_DATE_04:String = ""
  def ACCOUNT_CUSTOM_DATE_05:String = ""
  def ACCOUNT_CUSTOM_DOUBLE_01:String = ""
  def ACCOUNT_CUSTOM_DOUBLE_02:String = ""
  def ACCOUNT_CUSTOM_DOUBLE_03:String = ""
  def ACCOUNT_CUSTOM_DOUBLE_04:String = ""
  def ACCOUNT_CUSTOM_DOUBLE_05:String = ""
  def ACCOUNT_CUSTOM_DOUBLE_06:String = ""
  def ACCOUNT_CUSTOM_DOUBLE_07:String = ""
  def ACCOUNT_CUSTOM_INTEGER_01:String = ""
  def ACCOUNT_CUSTOM_INTEGER_02:String = ""
  def ACCOUNT_CUSTOM_INTEGER_03:String = ""
  def ACCOUNT_CUSTOM_MEDIUM_STRING_01:String = ""
  def ACCOUNT_CUSTOM_MEDIUM_STRING_02:String = ""
  def ACCOUNT_CUSTOM_MEDIUM_STRING_03:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_01:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_02:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_03:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_04:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_05:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_06:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_07:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_08:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_09:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_10:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_11:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_12:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_13:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_14:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_15:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_16:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_17:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_18:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_19:String = ""
  def ACCOUNT_CUSTOM_SMALL_STRING_20:String = ""
  /**
   * IS_EXTERNAL through PIN_UPDATE_DATE fill the tail of the ACCOUNT row in declaration order,
   * followed only by ROW_UPDATE_DATE.
   */
  def IS_EXTERNAL:String = ""
  def IS_DORMANT:String = ""
  def IS_HOLD_MAIL:String = ""
  def RETURN_MAIL_IND:String = ""
  def IS_HIGH_ASSET_ACCOUNT:String = ""
  def MOBILE_PHONE_UPDATE_DATE:String = ""
  def ADDRESS_UPDATE_DATE:String = ""
  def PHONE_UPDATE_DATE:String = ""
  def EMAIL_UPDATE_DATE:String = ""
  def PHONE3_UPDATE_DATE:String = ""
  def INFO_UPDATE_DATE:String = ""
  def PHONE2_UPDATE_DATE:String = ""
  def PASSWORD_UPDATE_DATE:String = ""
  def NAME_UPDATE_DATE:String = ""
  def PIN_UPDATE_DATE:String = ""
  /**
   * This block is mostly read by PRODUCT alone. IS_ACTIVE, IS_TO_BE_DELETED, ISSUER_KEY, SECTOR_CD
   * and ROW_UPDATE_DATE also feed ACCOUNT, CONTRACT_START_DATE and CONTRACT_END_DATE also feed
   * EXECUTION and ORDER_VERSION, and SOURCE_SYSTEM_CD feeds all four rows.
   */
  def ASSET_CLASS_CD:String = ""
  def CALL_DATE:String = ""
  def CALL_PRICE:String = ""
  /**
   * Read only by PRODUCT, between CALL_PUT_CD and COUNTRY_CD. The lower-case name is used as
   * declared.
   */
  def contractSize:String = ""
  def COUNTRY_CD:String = ""
  def CREDIT_RATING_CD:String = ""
  def DURATION:String = ""
  def FITCH_RATING_ID:String = ""
  def HOLDING_PERIOD_DAYS:String = ""
  def INVESTMENT_END_TYPE_CD:String = ""
  /**
   * Shared by ACCOUNT and PRODUCT, so one override sets the active flag in both rows.
   */
  def IS_ACTIVE:String = ""
  def IS_EXEMPT_REGS:String = ""
  def IS_REGS:String = ""
  def IS_RULE_144A:String = ""
  /**
   * Shared by ACCOUNT and PRODUCT, as is ISSUER_KEY.
   */
  def IS_TO_BE_DELETED:String = ""
  def IS_UNDER_RESTRICTION_REGS:String = ""
  def ISSUE_DATE:String = ""
  def ISSUER_KEY:String = ""
  def MARKET_MAJOR_INDEX_CD:String = ""
  def FUND_FAMILY_CD:String = ""
  def FUND_INVESTMENT_OBJ_CD:String = ""
  def FUND_LOAD_CD:String = ""
  def FUND_RATING_ID:String = ""
  def FUND_SHARE_CLASS_CD:String = ""
  def MOODY_RATING_ID:String = ""
  def MORNING_STAR_RATING_ID:String = ""
  def NO_LEGS_QUANTITY:String = ""
  def NOTIONAL_OUTSTANDING:String = ""
  def OPTION_CLASS_ID:String = ""
  def OPTION_SERIES_ID:String = ""
  def PAR_VALUE:String = ""
  def PRICE_AFFECTING_TERMS_CD:String = ""
  def PRICING:String = ""
  def PRODUCT_BETA:String = ""
  def PRODUCT_CLASSIFICATION_CD:String = ""
  def PRODUCT_DESC_LINE_1:String = ""
  def PRODUCT_DESC_LINE_2:String = ""
  def PRODUCT_SUB_TYPE_CD:String = ""
  def RESTRUCTURING_TYPE_CD:String = ""
  /**
   * Shared by ACCOUNT and PRODUCT.
   */
  def SECTOR_CD:String = ""
  def SENIORITY_TYPE_CD:String = ""
  def SETTLEMENT_METHOD_CD:String = ""
  def SP_RATING_ID:String = ""
  def OPTION_EXERCISE_TYPE_CD:String = ""
  def UNDER_SEC_PRODUCT_SOURCE_CD:String = ""
  def UNDERLYING_SEC_PRODUCT_KEY:String = ""
  def PRODUCT_CUSTOM_BOOLEAN_01:String = ""
  def PRODUCT_CUSTOM_BOOLEAN_02:String = ""
  def PRODUCT_CUSTOM_BOOLEAN_03:String = ""
  def PRODUCT_CUSTOM_DATE_01:String = ""
  def PRODUCT_CUSTOM_DATE_02:String = ""
  def PRODUCT_CUSTOM_DATE_03:String = ""
  def PRODUCT_CUSTOM_DOUBLE_01:String = ""
  def PRODUCT_CUSTOM_DOUBLE_02:String = ""
  def PRODUCT_CUSTOM_MEDIUM_STRING_01:String = ""
  def PRODUCT_CUSTOM_MEDIUM_STRING_02:String = ""
  /**
   * Read only by PRODUCT, directly after xrefID.
   */
  def PRODUCT_XREF_TYPE:String = ""
  def PRODUCT_CUSTOM_RATING_ID:String = ""
  def PRODUCT_CUSTOM_RATING_TYPE:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_01:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_02:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_03:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_04:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_05:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_06:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_07:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_08:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_09:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_10:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_11:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_12:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_13:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_14:String = ""
  def PRODUCT_CUSTOM_SMALL_STRING_15:String = ""
  def FLOATING_RATE_INDEX_KEY_2:String = ""
  def FLOATING_RATE_INDEX_KEY:String = ""
  def REFERENCE_LEGAL_ENTITY_ID:String = ""
  def SWAP_RATE2:String = ""
  def PAYMENT_FREQUENCY:String = ""
  def SWAP_RATE:String = ""
  /**
   * NOTIONAL_CURRENCY2 and NOTIONAL_CURRENCY are read only by PRODUCT. EXECUTION and ORDER_VERSION
   * read the separate NOTIONAL_CURRENCY2_CD and NOTIONAL_CURRENCY_CD, so each pair must be
   * overridden for its own rows.
   */
  def NOTIONAL_CURRENCY2:String = ""
  def UNDERLYING_SEC_PRODUCT_KEY2:String = ""
  def NOTIONAL_CURRENCY:String = ""
  def INSTRUMENT_TYPE_CD:String = ""
  def PRODUCT_CLASS_SUB_TYPE_CD:String = ""
  def PRODUCT_CLASS_TYPE_CD:String = ""
  def OPTION_DESIGNATION:String = ""
  def FUND_TYPE_CD:String = ""
  def MAJOR_MINOR_IND:String = ""
  def SYS_DATA_SOURCE:String = ""
  /**
   * CONTRACT_START_DATE and CONTRACT_END_DATE feed EXECUTION, ORDER_VERSION and PRODUCT. PRODUCT
   * lists start then end, while the other two list end then start.
   */
  def CONTRACT_START_DATE:String = ""
  def CONTRACT_END_DATE:String = ""
  def CONTRACT_PERIODS:String = ""
  def POWER_HOURS:String = ""
  /**
   * Feeds all four rows, so one override sets the source system everywhere a message is flattened.
   */
  def SOURCE_SYSTEM_CD:String = ""
  def COMMODITY_PRODUCT_KEY:String = ""
  def INSTRUMENT_SUB_TYPE_CD:String = ""
  def FX_BASE_CURRENCY_CD:String = ""
  def FX_COUNTER_CURRENCY_CD:String = ""
  def INVESTMENT_GRADE_CD:String = ""
  def INCREMENT_PRICE:String = ""
  /**
   * Last column of the ACCOUNT row and also read by PRODUCT. It is separate from
   * BASE_ROW_UPDATE_DATE, which only EXECUTION reads.
   */
  def ROW_UPDATE_DATE:String = ""
  def CONTRACT_PERIOD_LENGTH:String = ""
  def MORNING_STAR_CATEGORY_CD:String = ""
  def MORNING_STAR_RATING_CD:String = ""
  def NEWS_PRODUCT_ID:String = ""
  def SIMILAR_PRODUCT_KEY:String = ""
  //EXECUTION
  def TENANT_CD:String = ""
  def TRANSACTION_COMMENT:String = ""
  def ADDITIONAL_PRICE:String = ""
  def ADDITIONAL_PRICE_TYPE_CD:String = ""
  /**
   * Read by EXECUTION, ORDER_VERSION and ACCOUNT.
   */
  def AGG_UNIT_CD:String = ""
  def ANNUALIZED_P_L:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION.
   */
  def BASE_CURR_CD:String = ""
  def BASE_CURR_COMMISSION:String = ""
  def BASE_CURR_DAY_ABSOLUTE_P_L:String = ""
  def BASE_CURR_DEAL_PREMIUM:String = ""
  def BASE_CURR_EXE_PRICE:String = ""
  def BASE_CURR_FEE_AMOUNT:String = ""
  def BASE_CURR_NET_AMOUNT:String = ""
  def BASE_CURR_NOTIONAL_AMOUNT:String = ""
  def BASE_CURR_PAR_VALUE:String = ""
  def BASE_CURR_PRIN_AMOUNT:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION.
   */
  def BASE_PRICE_UOM_CD:String = ""
  /**
   * Read only by EXECUTION, after BASE_PRICE_UOM_CD.
   */
  def BASE_ROW_UPDATE_DATE:String = ""
  def BLOCK_IND_CD:String = ""
  def BROKER_REP_KEY:String = ""
  /**
   * Shared by EXECUTION and ACCOUNT.
   */
  def CLEARING_FIRM_ID:String = ""
  def COMMISSION_PCT:String = ""
  def CONTRACT_TERM_CD:String = ""
  def CONTROL_NUMBER:String = ""
  def CORPORATE_SPREAD_RATE:String = ""
  def CORRECTION_TYPE_CD:String = ""
  def COVERED_CD:String = ""
  def CROSS_TYPE_CD:String = ""
  def EXECUTION_LOCAL_DATE_TIME:String = ""
  def EXECUTION_SOURCE_ID:String = ""
  def FEE_PCT:String = ""
  def FORWARD_PRICE:String = ""
  def INTERNAL_RATE:String = ""
  def IS_APPROVED_BY_SUPERVISOR:String = ""
  def IS_AVERAGE_PRICE:String = ""
  /**
   * IS_DMA and LEAVES_QUANTITY, the latter below, are each read by both EXECUTION and
   * ORDER_VERSION.
   */
  def IS_DMA:String = ""
  def IS_HRR:String = ""
  def IS_PRE_CLEARED:String = ""
  def IS_SOLICITED:String = ""
  def IS_SYNDICATE:String = ""
  def LEAVES_QUANTITY:String = ""
  def MATCH_TRADE_ID:String = ""
  def MEMBER_CD:String = ""
  def OFFERING_TYPE_CD:String = ""
  def OPP_ACCOUNT_CATEGORY_CD:String = ""
  def OPP_Account_Key:String = ""
  def OPP_MEMBER_CD:String = ""
  def OPP_ORIG_CURR_CD:String = ""
  def OPP_ORIG_CURR_EXE_PRICE:String = ""
  def OPP_ORIG_CURR_PRIN_AMOUNT:String = ""
  def OPP_REP_KEY:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. It is also the first half of the ORDER_VERSION
   * primary key, even though it is only the second column of that row.
   */
  def ORDER_VERSION_KEY:String = ""
  def ORIG_CURR_COMMISSION:String = ""
  def ORIG_CURR_DAY_ABSOLUTE_P_L:String = ""
  def ORIG_CURR_FEE_AMOUNT:String = ""
  def ORIG_CURR_NET_AMOUNT:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION, as is ORIG_CURR_NOTIONAL_AMOUNT2 further down.
   */
  def ORIG_CURR_NOTIONAL_AMOUNT:String = ""
  def ORIG_CURR_PREMIUM_DISCOUNT:String = ""
  def ORIG_CURR_TAX_AMOUNT:String = ""
  def ORIG_EXECUTION_ID:String = ""
  /**
   * Read by EXECUTION, ORDER_VERSION and ACCOUNT. ACCOUNT also reads the separate REGION_ID right
   * after it.
   */
  def REGION_CD:String = ""
  def REPO_RATE:String = ""
  def RISKLESS_PRINCIPAL_CD:String = ""
  def SEQUENCE_NUMBER:String = ""
  def SETTLEMENT_QTY:String = ""
  def SETTLEMENT_SUM:String = ""
  def SETTLEMENT_TYPE_CD:String = ""
  def SPREAD_PCT:String = ""
  def SWAP_DEAL_ID:String = ""
  def TAX_PERCENTAGE:String = ""
  def TIME_ZONE_CD:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION. In both rows it comes immediately before the custom
   * columns.
   */
  def TRANSACTION_CODE_CD:String = ""
  /**
   * The EXECUTION_CUSTOM_ accessors are read only by EXECUTION, in numeric order within each type.
   */
  def EXECUTION_CUSTOM_BOOLEAN_01:String = ""
  def EXECUTION_CUSTOM_BOOLEAN_02:String = ""
  def EXECUTION_CUSTOM_BOOLEAN_03:String = ""
  def EXECUTION_CUSTOM_DATE_01:String = ""
  def EXECUTION_CUSTOM_DATE_02:String = ""
  def EXECUTION_CUSTOM_DATE_03:String = ""
  def EXECUTION_CUSTOM_DATE_04:String = ""
  def EXECUTION_CUSTOM_DOUBLE_01:String = ""
  def EXECUTION_CUSTOM_DOUBLE_02:String = ""
  def EXECUTION_CUSTOM_DOUBLE_03:String = ""
  def EXECUTION_CUSTOM_DOUBLE_04:String = ""
  def EXECUTION_CUSTOM_DOUBLE_05:String = ""
  def EXECUTION_CUSTOM_DOUBLE_06:String = ""
  def EXECUTION_CUSTOM_DOUBLE_07:String = ""
  def EXECUTION_CUSTOM_DOUBLE_08:String = ""
  def EXECUTION_CUSTOM_DOUBLE_09:String = ""
  def EXECUTION_CUSTOM_DOUBLE_10:String = ""
  def EXECUTION_CUSTOM_DOUBLE_11:String = ""
  def EXECUTION_CUSTOM_DOUBLE_12:String = ""
  def EXECUTION_CUSTOM_DOUBLE_13:String = ""
  def EXECUTION_CUSTOM_DOUBLE_14:String = ""
  def EXECUTION_CUSTOM_DOUBLE_15:String = ""
  def EXECUTION_CUSTOM_DOUBLE_16:String = ""
  def EXECUTION_CUSTOM_DOUBLE_17:String = ""
  def EXECUTION_CUSTOM_DOUBLE_18:String = ""
  def EXECUTION_CUSTOM_MEDIUM_STRING_01:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_01:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_02:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_03:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_04:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_05:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_06:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_07:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_08:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_09:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_10:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_11:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_12:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_13:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_14:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_15:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_16:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_17:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_18:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_19:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_20:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_21:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_22:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_23:String = ""
  def EXECUTION_CUSTOM_SMALL_STRING_24:String = ""
  def ORIG_CURR_NOTIONAL_AMOUNT2:String = ""
  /**
   * TRADING_SESSION_ID, DELTA and PORTFOLIO_MANAGER_KEY are each read by both EXECUTION and
   * ORDER_VERSION.
   */
  def TRADING_SESSION_ID:String = ""
  def DELTA:String = ""
  def PORTFOLIO_MANAGER_KEY:String = ""
  /**
   * Read only by EXECUTION. SPREAD_PCT is a separate column in the same row.
   */
  def SPREAD:String = ""
  /**
   * The _CD notional currencies are read by EXECUTION and ORDER_VERSION. NOTIONAL_VALUE2 and
   * NOTIONAL_VALUE also feed PRODUCT.
   */
  def NOTIONAL_CURRENCY2_CD:String = ""
  def NOTIONAL_CURRENCY_CD:String = ""
  def NOTIONAL_VALUE2:String = ""
  def NOTIONAL_VALUE:String = ""
  /**
   * TRANSACTION_STATUS_CD, HAS_TIME_PART, REPORTED_DATE and QUANTITY_UOM_CD are each read by both
   * EXECUTION and ORDER_VERSION.
   */
  def TRANSACTION_STATUS_CD:String = ""
  def HAS_TIME_PART:String = ""
  def REPORTED_DATE:String = ""
  def QUANTITY_UOM_CD:String = ""
  def HAS_EXECUTION_PRICE:String = ""
  def ORIG_EXE_VOLUME_UOM_CD:String = ""
  def BASE_EXE_VOLUME:String = ""
  def BASE_EXE_VOLUME_UOM_CD:String = ""
  /**
   * VOLUME_PERIOD_CD and VOLUME_TYPE_CD are read by both EXECUTION and ORDER_VERSION. The
   * tolerance and max-volume accessors that follow are read by EXECUTION only.
   */
  def VOLUME_PERIOD_CD:String = ""
  def VOLUME_TYPE_CD:String = ""
  def TOLERANCE_UPPER:String = ""
  def TOLERANCE_LOWER:String = ""
  def TOLERANCE_TYPE_CD:String = ""
  def TOLERANCE_CLASS_CD:String = ""
  def IS_MAX_VOLUME:String = ""
  def ORIG_MAX_EXE_VOLUME:String = ""
  def BASE_MAX_EXE_VOLUME:String = ""
  /**
   * Read by both EXECUTION and ORDER_VERSION, as is BASE_PROFILE_AVG_DAILY_VOLUME below.
   */
  def ORIG_DELTA_VOLUME:String = ""
  def BASE_PROFILE_AVG_DAILY_VOLUME:String = ""
  def ORIG_CROSS_COMMODITY_VOLUME:String = ""
  def ORIG_CROSS_COMMODITY_UOM_CD:String = ""
  def IS_COMPLEX_VOLUME:String = ""
  /**
   * TIME_TO_MATURITY through PRICE_TYPE_IND are each read by both EXECUTION and ORDER_VERSION.
   */
  def TIME_TO_MATURITY:String = ""
  def TRANSACTION_ACTION_CD:String = ""
  def LEGAL_ENTITY_ID:String = ""
  def TRADE_ACTIVITY_TYPE_CD:String = ""
  def PRICE_TYPE_IND:String = ""
  /**
   * Read by EXECUTION, ORDER_VERSION and PRODUCT.
   */
  def CALL_PUT_CD:String = ""
  /**
   * Both strike prices feed EXECUTION, ORDER_VERSION and PRODUCT.
   */
  def ORIG_CURR_STRIKE_PRICE:String = ""
  def BASE_CURR_STRIKE_PRICE:String = ""
  def TRADE_KEY:String = ""
  /**
   * Both exchange trade type codes are read by EXECUTION and ORDER_VERSION.
   */
  def EXCHANGE_TRADE_TYPE_CD:String = ""
  def EXCHANGE_TRADE_SUB_TYPE_CD:String = ""
  /**
   * Shared by EXECUTION and PRODUCT. In PRODUCT it comes just before ROW_UPDATE_DATE.
   */
  def BENCHMARK_ID:String = ""
  def BASE_CURR_BENCHMARK_PRICE:String = ""
  def BENCHMARK_ORIG_CURR_CD:String = ""
  def ORIG_CURR_BENCHMARK_PRICE:String = ""
  def BASE_CURR_PRICE_PRESENT_VALUE:String = ""
  def ORIG_CURR_PRICE_PRESENT_VALUE:String = ""
  def CLEARING_STATUS_CD:String = ""
  def UNDERLYING_CONTRACT_START_DATE:String = ""
  def UNDERLYING_CONTRACT_END_DATE:String = ""
  def PAYMENT_FREQUENCY_1:String = ""
  def PAYMENT_FREQUENCY_2:String = ""
  def RESET_FREQUENCY_1:String = ""
  def RESET_FREQUENCY_2:String = ""
  def COLLATERALIZATION_TYPE_CD:String = ""
  /**
   * Shared by EXECUTION and PRODUCT.
   */
  def DAY_COUNT_METHOD_IND:String = ""
  def PRICING_PERIOD:String = ""
  def EXECUTION_PRICES_DETAILS:String = ""
  def SETTLEMENT_ORIG_CURR_CD:String = ""
  def DELIVERY_TERM_CD:String = ""
  def FX_FORWARD_SPOT_RATE:String = ""
  def ORIG_EXE_LOCAL_DATE_TIME:String = ""
  def ORIG_EXE_GLOBAL_DATE_TIME:String = ""
  def MESSAGE_KEY:String = ""
  def LAST_EXECUTION_VERSION_KEY:String = ""
  def HAS_BEEN_CANCELED:String = ""
  def PRICE_INSTRUCTION1_CD:String = ""
  def ORIG_CURR_PRICE_LIMIT1:String = ""
  def BASE_CURR_PRICE_LIMIT1:String = ""
  def PRICE_INSTRUCTION2_CD:String = ""
  def ORIG_CURR_PRICE_LIMIT2:String = ""
  def BASE_CURR_PRICE_LIMIT2:String = ""
  def ORIG_BROKERAGE_COMMISSION:String = ""
  def BASE_BROKERAGE_COMMISSION:String = ""
  def ORIG_CURR_BROKERAGE_COMM_CD:String = ""
  def PARENT_EXECUTION_ID:String = ""
  /**
   * Read by EXECUTION, ORDER_VERSION and PRODUCT.
   */
  def STRATEGY_TYPE_CD:String = ""
  /**
   * Last column of both the EXECUTION and the ORDER_VERSION rows, except that ORDER_VERSION adds
   * ORDER_ENTRY_BUSINESS_DATE after it.
   */
  def EXCLUDE_FROM_PROFILE:String = ""

  def ORIG_CURR_PRIN_AMOUNT: String = ""

  // Values of this message in the column order of the given table; empty for any other table.
  def toTableList(table: UdmTablesEnum): ImmutableList[String] = {
    // Values are matched to columns purely by position. Inserting, removing or reordering an entry
    // in a case shifts every later value into the wrong column, so each list has to move in step
    // with its table. A table with no case of its own falls through to the wildcard.
    table match {
      // Starts with executionKey then TENANT_CD, the same pair getTablesPrimaryKeys joins for this
      // table. If a message overrides nothing, the result is a list of "" values, one per column.
      case UdmTablesEnum.EXECUTION => ImmutableList.of(executionKey
        , TENANT_CD
        , accountKey
        , TRANSACTION_COMMENT
        , accruedInterest
        , ADDITIONAL_PRICE
        , ADDITIONAL_PRICE_TYPE_CD
        , AGG_UNIT_CD
        , ANNUALIZED_P_L
        , BASE_CURR_CD
        , BASE_CURR_COMMISSION
        , BASE_CURR_DAY_ABSOLUTE_P_L
        , BASE_CURR_DEAL_PREMIUM
        , BASE_CURR_EXE_PRICE
        , BASE_CURR_FEE_AMOUNT
        , BASE_CURR_NET_AMOUNT
        , BASE_CURR_NOTIONAL_AMOUNT
        , BASE_CURR_PAR_VALUE
        , BASE_CURR_PRIN_AMOUNT
        , executionGlobalDateTime
        , BASE_PRICE_UOM_CD
        , BASE_ROW_UPDATE_DATE
        , BLOCK_IND_CD
        , BROKER_REP_KEY
        , businessDate
        , CAPACITY_CD
        , CLEARING_FIRM_ID
        , COMMISSION_PCT
        , CONTRACT_TERM_CD
        , CONTROL_NUMBER
        , CORPORATE_SPREAD_RATE
        , CORRECTION_TYPE_CD
        , COVERED_CD
        , CROSS_TYPE_CD
        , deskId
        , directionCd
        , exeQuantity
        , EXECUTION_LOCAL_DATE_TIME
        , executionID
        , EXECUTION_SOURCE_ID
        , exchangeCd
        , FEE_PCT
        , FORWARD_PRICE
        , INTERNAL_RATE
        , IS_APPROVED_BY_SUPERVISOR
        , IS_AVERAGE_PRICE
        , IS_DMA
        , IS_HRR
        , IS_PRE_CLEARED
        , IS_SOLICITED
        , IS_SYNDICATE
        , LEAVES_QUANTITY
        , MATCH_TRADE_ID
        , MEMBER_CD
        , OFFERING_TYPE_CD
        , OPP_ACCOUNT_CATEGORY_CD
        , OPP_Account_Key
        , OPP_MEMBER_CD
        , OPP_ORIG_CURR_CD
        , OPP_ORIG_CURR_EXE_PRICE
        , OPP_ORIG_CURR_PRIN_AMOUNT
        , OPP_REP_KEY
        , ORDER_VERSION_KEY
        , orderTypeCd
        , originalCurrencyCd
        , ORIG_CURR_COMMISSION
        , ORIG_CURR_DAY_ABSOLUTE_P_L
        , origCurrExePrice
        , ORIG_CURR_FEE_AMOUNT
        , ORIG_CURR_NET_AMOUNT
        , ORIG_CURR_NOTIONAL_AMOUNT
        , ORIG_CURR_PREMIUM_DISCOUNT
        , origCurrPrincipalAmt
        , ORIG_CURR_TAX_AMOUNT
        , ORIG_EXECUTION_ID
        , parentOrderID
        , productKey
        , recordTypeCd
        , REGION_CD
        , REPO_RATE
        , RISKLESS_PRINCIPAL_CD
        , SEQUENCE_NUMBER
        , settleDate
        , SETTLEMENT_QTY
        , SETTLEMENT_SUM
        , SETTLEMENT_TYPE_CD
        , SOURCE_SYSTEM_CD
        , SPREAD_PCT
        , SWAP_DEAL_ID
        , TAX_PERCENTAGE
        , TIME_ZONE_CD
        , traderKey
        , tradingServiceCd
        , TRANSACTION_CODE_CD
        , EXECUTION_CUSTOM_BOOLEAN_01
        , EXECUTION_CUSTOM_BOOLEAN_02
        , EXECUTION_CUSTOM_BOOLEAN_03
        , EXECUTION_CUSTOM_DATE_01
        , EXECUTION_CUSTOM_DATE_02
        , EXECUTION_CUSTOM_DATE_03
        , EXECUTION_CUSTOM_DATE_04
        , EXECUTION_CUSTOM_DOUBLE_01
        , EXECUTION_CUSTOM_DOUBLE_02
        , EXECUTION_CUSTOM_DOUBLE_03
        , EXECUTION_CUSTOM_DOUBLE_04
        , EXECUTION_CUSTOM_DOUBLE_05
        , EXECUTION_CUSTOM_DOUBLE_06
        , EXECUTION_CUSTOM_DOUBLE_07
        , EXECUTION_CUSTOM_DOUBLE_08
        , EXECUTION_CUSTOM_DOUBLE_09
        , EXECUTION_CUSTOM_DOUBLE_10
        , EXECUTION_CUSTOM_DOUBLE_11
        , EXECUTION_CUSTOM_DOUBLE_12
        , EXECUTION_CUSTOM_DOUBLE_13
        , EXECUTION_CUSTOM_DOUBLE_14
        , EXECUTION_CUSTOM_DOUBLE_15
        , EXECUTION_CUSTOM_DOUBLE_16
        , EXECUTION_CUSTOM_DOUBLE_17
        , EXECUTION_CUSTOM_DOUBLE_18
        , EXECUTION_CUSTOM_MEDIUM_STRING_01
        , EXECUTION_CUSTOM_SMALL_STRING_01
        , EXECUTION_CUSTOM_SMALL_STRING_02
        , EXECUTION_CUSTOM_SMALL_STRING_03
        , EXECUTION_CUSTOM_SMALL_STRING_04
        , EXECUTION_CUSTOM_SMALL_STRING_05
        , EXECUTION_CUSTOM_SMALL_STRING_06
        , EXECUTION_CUSTOM_SMALL_STRING_07
        , EXECUTION_CUSTOM_SMALL_STRING_08
        , EXECUTION_CUSTOM_SMALL_STRING_09
        , EXECUTION_CUSTOM_SMALL_STRING_10
        , EXECUTION_CUSTOM_SMALL_STRING_11
        , EXECUTION_CUSTOM_SMALL_STRING_12
        , EXECUTION_CUSTOM_SMALL_STRING_13
        , EXECUTION_CUSTOM_SMALL_STRING_14
        , EXECUTION_CUSTOM_SMALL_STRING_15
        , EXECUTION_CUSTOM_SMALL_STRING_16
        , EXECUTION_CUSTOM_SMALL_STRING_17
        , EXECUTION_CUSTOM_SMALL_STRING_18
        , EXECUTION_CUSTOM_SMALL_STRING_19
        , EXECUTION_CUSTOM_SMALL_STRING_20
        , EXECUTION_CUSTOM_SMALL_STRING_21
        , EXECUTION_CUSTOM_SMALL_STRING_22
        , EXECUTION_CUSTOM_SMALL_STRING_23
        , EXECUTION_CUSTOM_SMALL_STRING_24
        , ORIG_CURR_NOTIONAL_AMOUNT2
        , TRADING_SESSION_ID
        , DELTA
        , PORTFOLIO_MANAGER_KEY
        , SPREAD
        , CONTRACT_END_DATE
        , CONTRACT_START_DATE
        , NOTIONAL_CURRENCY2_CD
        , NOTIONAL_CURRENCY_CD
        , NOTIONAL_VALUE2
        , NOTIONAL_VALUE
        , TRANSACTION_STATUS_CD
        , HAS_TIME_PART
        , previousTransactionKey
        , REPORTED_DATE
        , QUANTITY_UOM_CD
        , HAS_EXECUTION_PRICE
        , orderID
        , origExeVolume
        , ORIG_EXE_VOLUME_UOM_CD
        , BASE_EXE_VOLUME
        , BASE_EXE_VOLUME_UOM_CD
        , VOLUME_PERIOD_CD
        , VOLUME_TYPE_CD
        , TOLERANCE_UPPER
        , TOLERANCE_LOWER
        , TOLERANCE_TYPE_CD
        , TOLERANCE_CLASS_CD
        , IS_MAX_VOLUME
        , ORIG_MAX_EXE_VOLUME
        , BASE_MAX_EXE_VOLUME
        , ORIG_DELTA_VOLUME
        , EXEC_BASE_DELTA_VOLUME
        , ORIG_PROFILE_AVG_DAILY_VOLUME
        , BASE_PROFILE_AVG_DAILY_VOLUME
        , ORIG_CROSS_COMMODITY_VOLUME
        , ORIG_CROSS_COMMODITY_UOM_CD
        , IS_COMPLEX_VOLUME
        , TIME_TO_MATURITY
        , venueCd
        , TRANSACTION_ACTION_CD
        , LEGAL_ENTITY_ID
        , TRADE_ACTIVITY_TYPE_CD
        , PRICE_TYPE_IND
        , CALL_PUT_CD
        , ORIG_CURR_STRIKE_PRICE
        , BASE_CURR_STRIKE_PRICE
        , TRADE_KEY
        , EXCHANGE_TRADE_TYPE_CD
        , EXCHANGE_TRADE_SUB_TYPE_CD
        , BENCHMARK_ID
        , BASE_CURR_BENCHMARK_PRICE
        , BENCHMARK_ORIG_CURR_CD
        , ORIG_CURR_BENCHMARK_PRICE
        , BASE_CURR_PRICE_PRESENT_VALUE
        , ORIG_CURR_PRICE_PRESENT_VALUE
        , CLEARING_STATUS_CD
        , UNDERLYING_CONTRACT_START_DATE
        , UNDERLYING_CONTRACT_END_DATE
        , PAYMENT_FREQUENCY_1
        , PAYMENT_FREQUENCY_2
        , RESET_FREQUENCY_1
        , RESET_FREQUENCY_2
        , COLLATERALIZATION_TYPE_CD
        , DAY_COUNT_METHOD_IND
        , PRICING_PERIOD
        , EXECUTION_PRICES_DETAILS
        , SETTLEMENT_ORIG_CURR_CD
        , DELIVERY_TERM_CD
        , FX_FORWARD_SPOT_RATE
        , ORIG_EXE_LOCAL_DATE_TIME
        , ORIG_EXE_GLOBAL_DATE_TIME
        , MESSAGE_KEY
        , LAST_EXECUTION_VERSION_KEY
        , HAS_BEEN_CANCELED
        , PRICE_INSTRUCTION1_CD
        , ORIG_CURR_PRICE_LIMIT1
        , BASE_CURR_PRICE_LIMIT1
        , PRICE_INSTRUCTION2_CD
        , ORIG_CURR_PRICE_LIMIT2
        , BASE_CURR_PRICE_LIMIT2
        , ORIG_BROKERAGE_COMMISSION
        , BASE_BROKERAGE_COMMISSION
        , ORIG_CURR_BROKERAGE_COMM_CD
        , PORTFOLIO_ID
        , PARENT_EXECUTION_ID
        , STRATEGY_TYPE_CD
        , STRATEGY_PRODUCT_KEY
        , EXCLUDE_FROM_PROFILE)
      // ORDER_EXPIRE_DATE comes first, ahead of the key, so code that expects the key at index 0
      // does not hold for this table. The blank lines inside the argument list are only spacing
      // and add no elements.
      case UdmTablesEnum.ORDER_VERSION => ImmutableList.of(ORDER_EXPIRE_DATE
        , ORDER_VERSION_KEY
        , TENANT_CD
        , accountKey
        , BASE_LIMIT_HIGH_PRICE
        , ORIG_LIMIT_HIGH_PRICE
        , AGG_UNIT_CD
        , BASE_CURR_CD
        , BASE_CURR_LIMIT_PRICE
        , BASE_CURR_ORDER_PRIN_AMOUNT
        , BASE_CURR_STOP_PRICE
        , BASE_ORDER_CLOSE_EXP_DATE_TIME
        , BASE_LIMIT_LOW_PRICE
        , BASE_ORDER_DATE_TIME
        , BASE_ORDER_ENTRY_DATE_TIME
        , businessDate
        , CAPACITY_CD
        , CLEARING_BROKER_Account_Key
        , CONTRACT_DATA_TYPE_ID
        , IS_DARK_POOL_ORDER
        , deskId
        , directionCd
        , DISPLAY_QUANTITY
        , exchangeCd
        , CHANNEL_CD
        , INSTRUCTION_TYPE_CD
        , IS_CONTINUOUS
        , IS_DMA
        , IS_HELD
        , IS_INSIDERS_ORDER
        , IS_SIDE_BY_SIDE
        , IS_VENUE_OVERRIDE
        , LEAVES_QUANTITY
        , LIMIT_HIGH_PRICE
        , LIMIT_LOW_PRICE
        , MINIMUM_QUANTITY
        , ORDER_CLOSE_EXPIRE_DATE_TIME
        , ORDER_LOCAL_DATE_TIME
        , ORDER_ENTRY_LOCAL_DATE_TIME
        , orderID
        , QUANTITY
        , orderTermCd
        , orderTypeCd
        , ORDER_VERSION
        , origCurrencyCd
        , origCurrLimitPrice
        , ORIG_CURR_ORDER_PRIN_AMOUNT
        , PARENT_CHILD_TYPE_IND
        , parentOrderID
        , PRICE_INSTRUCTION_CD
        , productKey
        , REGION_CD
        , SECONDARY_DISPLAY_QUANTITY
        , SOURCE_SYSTEM_CD
        , LOCAL_TIME_ZONE_CD
        , traderKey
        , tradingServiceCd
        , TRANSACTION_CODE_CD
        , ORDER_CUSTOM_BOOLEAN_01
        , ORDER_CUSTOM_BOOLEAN_02
        , ORDER_CUSTOM_DATE_01
        , ORDER_CUSTOM_DATE_02
        , ORDER_CUSTOM_DATE_03
        , ORDER_CUSTOM_DOUBLE_01
        , ORDER_CUSTOM_DOUBLE_02
        , ORDER_CUSTOM_DOUBLE_03
        , ORDER_CUSTOM_DOUBLE_04
        , ORDER_CUSTOM_DOUBLE_05
        , ORDER_CUSTOM_DOUBLE_06
        , ORDER_CUSTOM_DOUBLE_07
        , ORDER_CUSTOM_DOUBLE_08
        , ORDER_CUSTOM_MEDIUM_STRING_01
        , ORDER_CUSTOM_SMALL_STRING_01
        , ORDER_CUSTOM_SMALL_STRING_02
        , ORDER_CUSTOM_SMALL_STRING_03
        , ORDER_CUSTOM_SMALL_STRING_04
        , ORDER_CUSTOM_SMALL_STRING_05
        , ORDER_CUSTOM_SMALL_STRING_06
        , ORDER_CUSTOM_SMALL_STRING_07
        , ORDER_CUSTOM_SMALL_STRING_08
        , ORDER_CUSTOM_SMALL_STRING_09
        , ORDER_CUSTOM_SMALL_STRING_10
        , ORDER_CUSTOM_SMALL_STRING_11
        , ORDER_CUSTOM_SMALL_STRING_12
        , ORDER_CUSTOM_SMALL_STRING_13
        , ORDER_CUSTOM_SMALL_STRING_14
        , TRADING_SESSION_ID
        , DELTA
        , previousTransactionKey
        , REPORTED_DATE

        , CONTRACT_END_DATE
        , CONTRACT_START_DATE

        , NOTIONAL_CURRENCY2_CD
        , NOTIONAL_VALUE2
        , NOTIONAL_VALUE
        , PRICE_TYPE_IND
        , NOTIONAL_CURRENCY_CD
        , CALL_PUT_CD
        , ORIG_VOLUME_UOM_CD
        , ORIG_VOLUME
        , TRANSACTION_ACTION_CD
        , PORTFOLIO_MANAGER_KEY
        , ORIG_LIMIT_LOW_PRICE
        , OPP_TYPE_CD

        , ORDER_ENTRY_GLOBAL_DATE_TIME
        , orderGlobalDateTime
        , MINIMAL_QUANTITY
        , MAX_ORDER_QUANTITY_SHOW
        , BASE_PRICE_UOM_CD
        , LEGAL_ENTITY_ID
        , MARKET_ORDER_ID
        , ORDER_COMMENT
        , ORIG_PRICE_UOM_CD
        , PORTFOLIO_ID
        , venueCd
        , QUANTITY_UOM_CD
        , PEGGED_OFFSET_AMOUNT
        , TRANSACTION_STATUS_CD
        , POSITION_EFFECT_IND
        , CONTRACT_DATA_TYPE_IND
        , IS_AUTOMATIC
        , BASE_VOLUME
        , BASE_VOLUME_UOM_CD
        , VOLUME_PERIOD_CD
        , VOLUME_TYPE_CD
        , ORIG_DELTA_VOLUME
        , ORDER_BASE_DELTA_VOLUME
        , ORIG_PROFILE_AVG_DAILY_VOLUME
        , BASE_PROFILE_AVG_DAILY_VOLUME
        , TIME_TO_MATURITY
        , EXCHANGE_TRADE_TYPE_CD
        , EXCHANGE_TRADE_SUB_TYPE_CD
        , HAS_TIME_PART
        , TRADE_ACTIVITY_TYPE_CD
        , ORIG_CURR_STRIKE_PRICE
        , BASE_CURR_STRIKE_PRICE
        , ORDER_INSTRUCTION_CD
        , ORIG_CURR_NOTIONAL_AMOUNT
        , ORIG_CURR_NOTIONAL_AMOUNT2
        , FX_COUNTER_CURR_PRIN_AMOUNT
        , STRATEGY_TYPE_CD
        , STRATEGY_PRODUCT_KEY
        , EXCLUDE_FROM_PROFILE
        , ORDER_ENTRY_BUSINESS_DATE

      )
      // Starts with accountKey then TENANT_CD. Several entries, such as maturityDate, ISSUER_KEY
      // and SECTOR_CD, are accessors that PRODUCT reads too.
      case UdmTablesEnum.ACCOUNT => ImmutableList.of(
        accountKey,
        TENANT_CD,
        ACCOUNT_CATEGORY_CD,
        ACCOUNT_CLASSIFICATION_CD,
        ACCOUNT_FIRST_NAME,
        ACCOUNT_LAST_NAME,
        ACCOUNT_MAIDEN_NAME,
        ACCOUNT_MIDDLE_NAME,
        accountName,
        ACCOUNT_NUMBER,
        ACCOUNT_OPENING_CHANNEL_CD,
        ACCOUNT_OTHER_NAME,
        ACCOUNT_PRODUCT_CD,
        ACCOUNT_SOURCE_TYPE_CD,
        ACCOUNT_STATUS_CD,
        ACCOUNT_SUB_PRODUCT_CD,
        ACCOUNT_TYPE_CD,
        ACCT_CURR_CD,
        ACCT_CURR_CREDIT_LIMIT,
        ACCT_CURR_ST_ACCOUNT_ACTIVITY,
        ACCT_CURR_ST_ACCOUNT_VALUE,
        ACCT_CURR_ST_LIQUID_NET_WORTH,
        ACCT_CURR_ST_TOTAL_NET_WORTH,
        AGG_UNIT_CATEGORY_ID,
        AGG_UNIT_CD,
        APPROVE_DATE,
        ATM_OVERDRAFT,
        BASE_CURR_CREDIT_LIMIT,
        BASE_CURR_ST_ACCOUNT_ACTIVITY,
        BASE_CURR_ST_ACCOUNT_VALUE,
        BASE_CURR_ST_LIQUID_NET_WORTH,
        BASE_CURR_ST_TOTAL_NET_WORTH,
        BUSINESS_UNIT_CD,
        CLEARING_FIRM_ID,
        CLIENT_SOPHISTICATION_CD,
        COMMISSION_GROUP_CD,
        COMPANY_ID,
        ACCOUNT_CUSTOMER_TYPE,
        DISBURSMENT_AMOUNT,
        EFFECTIVE_DATE,
        EMPLOYEE_KEY,
        EXPIRATION_DATE,
        FACE_AMOUNT,
        FEE_BASED_ENROLL_DATE,
        FEE_BASED_TERM_DATE,
        FINANCIAL_INSTITUTION_CD,
        HOLDING_BRANCH_KEY,
        HOUSEHOLD_ID,
        INITIAL_SOURCE_OF_FUND_CD,
        INVESTMENT_EXPERIENCE_COM,
        INVESTMENT_EXPERIENCE_DEFAULT,
        INVESTMENT_EXPERIENCE_EQ,
        INVESTMENT_EXPERIENCE_FI,
        INVESTMENT_EXPERIENCE_FOREX,
        INVESTMENT_EXPERIENCE_MUF,
        INVESTMENT_EXPERIENCE_OPT,
        INVESTMENT_OBJECTIVE_1_CD,
        INVESTMENT_OBJECTIVE_2_CD,
        INVESTMENT_OBJECTIVE_3_CD,
        INVESTMENT_OBJECTIVE_CD,
        INVESTMENT_TIME_HORIZON,
        IS_ACTIVE,
        IS_ANONYMOUS_ACCOUNT,
        IS_ARP,
        IS_DISCRETIONARY,
        IS_DIVIDEND,
        IS_DVP_RVP,
        IS_EMPLOYEE_ACCOUNT,
        IS_ERROR_ACCOUNT,
        IS_FOREIGN_FINANCIAL_ORG,
        IS_INSTITUTIONAL,
        IS_LIST_POST,
        IS_MANAGED_ACCOUNT,
        IS_MARGIN_ACCOUNT,
        IS_NON_OPERATING_ENTITY,
        IS_NON_PHYSICAL_ADDRESS,
        IS_NON_RESIDENT,
        IS_ONLINE_ACCOUNT,
        IS_OPTION_APPROVED,
        IS_PASSIVELY_MANAGED,
        IS_PEP,
        IS_POS_PAY,
        IS_QIB,
        IS_QUALIFIED,
        IS_SEEKING_INVESTMENT_ADVICE,
        IS_SENSITIVE_SECTOR,
        IS_SINGLE_JOINT,
        IS_SOFT_DOLLAR,
        IS_STREET_SIDE,
        IS_SUSPECT,
        IS_TO_BE_DELETED,
        IS_TRADING_EXPERIENCE,
        IS_VA_ACCOUNT_FLAG,
        IS_WITH_STANDING_TRANSFERS,
        ISSUE_STATE_PROVINCE_CD,
        ISSUER_KEY,
        LAST_REVIEW_DATE,
        LIQUIDITY_NEEDS,
        MAIL_CODE_CD,
        MASTER_Account_Key,
        maturityDate,
        NUMBER_OF_LOANS,
        NUMBER_OF_RELATED_PARTIES,
        ONGOING_SOURCE_OF_FUND_CD,
        OPENING_BRANCH_KEY,
        OPTION_APPROVAL_LEVEL_CD,
        OVERDRAFT_LIMIT,
        PAYMENT_DUE_DATE,
        PAYMENT_SCHEDULE_ID,
        PEER_CD,
        PREMIUM_AMOUNT,
        PRIMARY_PARTY_KEY,
        PRIMARY_REPRESENTATIVE_KEY,
        REGION_CD,
        REGION_ID,
        REINSTATEMENT_DATE,
        REOPEN_DATE,
        SECTOR_CD,
        SEGMENT_CD,
        SOURCE_SYSTEM_CD,
        STATE_529_CD,
        STATEMENT_DATE,
        SURRENDER_AMOUNT,
        SURRENDER_PENALTY_AMOUNT,
        TAX_BRACKET_CD,
        VERIFICATION_DATE,
        VERIFICATION_STATUS_ID,
        SAM_POPULATION_GROUP_CD,
        SAM_ACCOUNT_ACTIVITY,
        ACCOUNT_CUSTOM_BOOLEAN_01,
        ACCOUNT_CUSTOM_BOOLEAN_02,
        ACCOUNT_CUSTOM_BOOLEAN_03,
        ACCOUNT_CUSTOM_BOOLEAN_04,
        ACCOUNT_CUSTOM_BOOLEAN_05,
        ACCOUNT_CUSTOM_BOOLEAN_06,
        ACCOUNT_CUSTOM_BOOLEAN_07,
        ACCOUNT_CUSTOM_BOOLEAN_08,
        ACCOUNT_CUSTOM_BOOLEAN_09,
        ACCOUNT_CUSTOM_DATE_01,
        ACCOUNT_CUSTOM_DATE_02,
        ACCOUNT_CUSTOM_DATE_03,
        ACCOUNT_CUSTOM_DATE_04,
        ACCOUNT_CUSTOM_DATE_05,
        ACCOUNT_CUSTOM_DOUBLE_01,
        ACCOUNT_CUSTOM_DOUBLE_02,
        ACCOUNT_CUSTOM_DOUBLE_03,
        ACCOUNT_CUSTOM_DOUBLE_04,
        ACCOUNT_CUSTOM_DOUBLE_05,
        ACCOUNT_CUSTOM_DOUBLE_06,
        ACCOUNT_CUSTOM_DOUBLE_07,
        ACCOUNT_CUSTOM_INTEGER_01,
        ACCOUNT_CUSTOM_INTEGER_02,
        ACCOUNT_CUSTOM_INTEGER_03,
        ACCOUNT_CUSTOM_MEDIUM_STRING_01,
        ACCOUNT_CUSTOM_MEDIUM_STRING_02,
        ACCOUNT_CUSTOM_MEDIUM_STRING_03,
        ACCOUNT_CUSTOM_SMALL_STRING_01,
        ACCOUNT_CUSTOM_SMALL_STRING_02,
        ACCOUNT_CUSTOM_SMALL_STRING_03,
        ACCOUNT_CUSTOM_SMALL_STRING_04,
        ACCOUNT_CUSTOM_SMALL_STRING_05,
        ACCOUNT_CUSTOM_SMALL_STRING_06,
        ACCOUNT_CUSTOM_SMALL_STRING_07,
        ACCOUNT_CUSTOM_SMALL_STRING_08,
        ACCOUNT_CUSTOM_SMALL_STRING_09,
        ACCOUNT_CUSTOM_SMALL_STRING_10,
        ACCOUNT_CUSTOM_SMALL_STRING_11,
        ACCOUNT_CUSTOM_SMALL_STRING_12,
        ACCOUNT_CUSTOM_SMALL_STRING_13,
        ACCOUNT_CUSTOM_SMALL_STRING_14,
        ACCOUNT_CUSTOM_SMALL_STRING_15,
        ACCOUNT_CUSTOM_SMALL_STRING_16,
        ACCOUNT_CUSTOM_SMALL_STRING_17,
        ACCOUNT_CUSTOM_SMALL_STRING_18,
        ACCOUNT_CUSTOM_SMALL_STRING_19,
        ACCOUNT_CUSTOM_SMALL_STRING_20,
        IS_EXTERNAL,
        IS_DORMANT,
        IS_HOLD_MAIL,
        RETURN_MAIL_IND,
        IS_HIGH_ASSET_ACCOUNT,
        MOBILE_PHONE_UPDATE_DATE,
        ADDRESS_UPDATE_DATE,
        PHONE_UPDATE_DATE,
        EMAIL_UPDATE_DATE,
        PHONE3_UPDATE_DATE,
        INFO_UPDATE_DATE,
        PHONE2_UPDATE_DATE,
        PASSWORD_UPDATE_DATE,
        NAME_UPDATE_DATE,
        PIN_UPDATE_DATE,
        ROW_UPDATE_DATE
      )
      // Starts with productKey then TENANT_CD and ends with SIMILAR_PRODUCT_KEY. It mixes
      // product-only accessors with ones shared with EXECUTION and ORDER_VERSION, such as
      // CALL_PUT_CD and the strike prices.
      case UdmTablesEnum.PRODUCT => ImmutableList.of(
        productKey,
        TENANT_CD,
        ASSET_CLASS_CD,
        CALL_DATE,
        CALL_PRICE,
        CALL_PUT_CD,
        contractSize,
        COUNTRY_CD,
        CREDIT_RATING_CD,
        cusipId,
        DAY_COUNT_METHOD_IND,
        DURATION,
        FITCH_RATING_ID,
        HOLDING_PERIOD_DAYS,
        INVESTMENT_END_TYPE_CD,
        IS_ACTIVE,
        IS_EXEMPT_REGS,
        IS_REGS,
        IS_RULE_144A,
        IS_TO_BE_DELETED,
        IS_UNDER_RESTRICTION_REGS,
        isinId,
        ISSUE_DATE,
        ISSUER_KEY,
        MARKET_MAJOR_INDEX_CD,
        maturityDate,
        maturityRate,
        FUND_FAMILY_CD,
        FUND_INVESTMENT_OBJ_CD,
        FUND_LOAD_CD,
        FUND_RATING_ID,
        FUND_SHARE_CLASS_CD,
        MOODY_RATING_ID,
        MORNING_STAR_RATING_ID,
        NO_LEGS_QUANTITY,
        NOTIONAL_OUTSTANDING,
        OPTION_CLASS_ID,
        OPTION_SERIES_ID,
        PAR_VALUE,
        PRICE_AFFECTING_TERMS_CD,
        PRICING,
        primaryExchangeCd,
        PRODUCT_BETA,
        PRODUCT_CLASSIFICATION_CD,
        PRODUCT_DESC_LINE_1,
        PRODUCT_DESC_LINE_2,
        productName,
        PRODUCT_SUB_TYPE_CD,
        productTypeCd,
        RESTRUCTURING_TYPE_CD,
        SECTOR_CD,
        sedolId,
        SENIORITY_TYPE_CD,
        SETTLEMENT_METHOD_CD,
        SP_RATING_ID,
        STRATEGY_TYPE_CD,
        ORIG_CURR_STRIKE_PRICE,
        symbol,
        OPTION_EXERCISE_TYPE_CD,
        UNDER_SEC_PRODUCT_SOURCE_CD,
        UNDERLYING_SEC_PRODUCT_KEY,
        PRODUCT_CUSTOM_BOOLEAN_01,
        PRODUCT_CUSTOM_BOOLEAN_02,
        PRODUCT_CUSTOM_BOOLEAN_03,
        PRODUCT_CUSTOM_DATE_01,
        PRODUCT_CUSTOM_DATE_02,
        PRODUCT_CUSTOM_DATE_03,
        PRODUCT_CUSTOM_DOUBLE_01,
        PRODUCT_CUSTOM_DOUBLE_02,
        PRODUCT_CUSTOM_MEDIUM_STRING_01,
        PRODUCT_CUSTOM_MEDIUM_STRING_02,
        xrefID,
        PRODUCT_XREF_TYPE,
        PRODUCT_CUSTOM_RATING_ID,
        PRODUCT_CUSTOM_RATING_TYPE,
        PRODUCT_CUSTOM_SMALL_STRING_01,
        PRODUCT_CUSTOM_SMALL_STRING_02,
        PRODUCT_CUSTOM_SMALL_STRING_03,
        PRODUCT_CUSTOM_SMALL_STRING_04,
        PRODUCT_CUSTOM_SMALL_STRING_05,
        PRODUCT_CUSTOM_SMALL_STRING_06,
        PRODUCT_CUSTOM_SMALL_STRING_07,
        PRODUCT_CUSTOM_SMALL_STRING_08,
        PRODUCT_CUSTOM_SMALL_STRING_09,
        PRODUCT_CUSTOM_SMALL_STRING_10,
        PRODUCT_CUSTOM_SMALL_STRING_11,
        PRODUCT_CUSTOM_SMALL_STRING_12,
        PRODUCT_CUSTOM_SMALL_STRING_13,
        PRODUCT_CUSTOM_SMALL_STRING_14,
        PRODUCT_CUSTOM_SMALL_STRING_15,
        FLOATING_RATE_INDEX_KEY_2,
        FLOATING_RATE_INDEX_KEY,
        REFERENCE_LEGAL_ENTITY_ID,
        SWAP_RATE2,
        PAYMENT_FREQUENCY,
        SWAP_RATE,
        NOTIONAL_CURRENCY2,
        NOTIONAL_VALUE2,
        UNDERLYING_SEC_PRODUCT_KEY2,
        NOTIONAL_CURRENCY,
        NOTIONAL_VALUE,
        INSTRUMENT_TYPE_CD,
        PRODUCT_CLASS_SUB_TYPE_CD,
        PRODUCT_CLASS_TYPE_CD,
        OPTION_DESIGNATION,
        FUND_TYPE_CD,
        MAJOR_MINOR_IND,
        SYS_DATA_SOURCE,
        CONTRACT_START_DATE,
        CONTRACT_END_DATE,
        CONTRACT_PERIODS,
        POWER_HOURS,
        SOURCE_SYSTEM_CD,
        COMMODITY_PRODUCT_KEY,
        BASE_CURR_STRIKE_PRICE,
        INSTRUMENT_SUB_TYPE_CD,
        FX_BASE_CURRENCY_CD,
        FX_COUNTER_CURRENCY_CD,
        INVESTMENT_GRADE_CD,
        exchangeCd,
        INCREMENT_PRICE,
        BENCHMARK_ID,
        ROW_UPDATE_DATE,
        CONTRACT_PERIOD_LENGTH,
        MORNING_STAR_CATEGORY_CD,
        MORNING_STAR_RATING_CD,
        NEWS_PRODUCT_ID,
        origCurrencyCd,
        SIMILAR_PRODUCT_KEY)
      // An empty list of size zero, unlike a matched table where an untouched message still yields
      // one "" per column. A caller can therefore tell an unmatched table by the size of the list.
      case _ => ImmutableList.of()
    }
  }

  // Primary key of the given table: the table's key followed by TENANT_CD; empty for any other table.
  def getTablesPrimaryKeys(tableName: UdmTablesEnum): String = {
    // Each key is built by plain string concatenation with no separator between the parts.
    tableName match {
      // For example, executionKey "E7" with TENANT_CD "T1" gives "E7T1". With both left at their
      // defaults the key is "", the same as the wildcard result.
      case UdmTablesEnum.EXECUTION => executionKey + TENANT_CD
      // Uses productKey, which is also the first column of the PRODUCT row.
      case UdmTablesEnum.PRODUCT => productKey + TENANT_CD
      // Uses ORDER_VERSION_KEY, which is the second column of the ORDER_VERSION row, not the
      // first.
      case UdmTablesEnum.ORDER_VERSION => ORDER_VERSION_KEY + TENANT_CD
      // Uses accountKey, the first column of the ACCOUNT row.
      case UdmTablesEnum.ACCOUNT => accountKey + TENANT_CD
      // Tables with no case of their own get "". This cannot be told apart from a matched table
      // whose key and TENANT_CD are both left empty.
      case _ => ""
    }
  }
}
