/*
 * Numeric codes of protocol messages, with a 256-entry table for mapping a received code back to
 * its constant. The static initialiser fills the table from values(), and fromCode reads it,
 * falling back to NOP for unknown codes. ResponseWaiter uses these types to pair each request with
 * its expected reply and to spot error and stall messages.
 */
package app.calnevan;

/**
 * This enum represents the message types, for both downstream and upstream messages.
 * The enum has a quick lookup method based on the code.
 */
public enum MessageType
{
   /**
    * ResponseWaiter only uses codes below 128 as requests and matches them against codes from 129
    * up; codes with no constant here, such as 27 to 31, decode to NOP.
    */
   SYS_GET_MAGIC           (1),
   SYS_GET_P_VERSION       (2),
   SYS_ENABLE              (3),
   SYS_DISABLE             (4),
   SYS_GET_UNIQUE_ID       (5),
   SYS_GET_SW_VERSION      (6),
   SYS_PING                (7),
   SYS_IDENTIFY            (8),
   SYS_RESET               (9),
   GET_PKT_CAPACITY        (10),
   NODETAB_GETALL          (11),
   NODETAB_GETNEXT         (12),
   NODE_CHANGED_ACK        (13),
   SYS_GET_ERROR           (14),
   FW_UPDATE_OP            (15),
   FEATURE_GETALL          (16),
   FEATURE_GETNEXT         (17),
   FEATURE_GET             (18),
   FEATURE_SET             (19),
   VENDOR_ENABLE           (20),
   VENDOR_DISABLE          (21),
   VENDOR_SET              (22),
   VENDOR_GET              (23),
   SYS_CLOCK               (24),
   STRING_GET              (25),
   STRING_SET              (26),
   BM_GET_RANGE            (32),
   BM_MIRROR_MULTIPLE      (33),
   BM_MIRROR_OCC           (34),
   BM_MIRROR_FREE          (35),
   BM_ADDR_GET_RANGE       (36),
   BM_GET_CONFIDENCE       (37),
   BM_MIRROR_POSITION      (38),
   BOOST_OFF               (48),
   BOOST_ON                (49),
   BOOST_QUERY             (50),
   ACCESSORY_SET           (56),
   ACCESSORY_GET           (57),
   ACCESSORY_PARA_SET      (58),
   ACCESSORY_PARA_GET      (59),
   LC_PORT_QUERY_ALL       (63),
   LC_OUTPUT               (64),
   LC_CONFIG_SET           (65),
   LC_CONFIG_GET           (66),
   LC_KEY_QUERY            (67),
   LC_PORT_QUERY           (68),
   LC_CONFIGX_GET_ALL      (69),
   LC_CONFIGX_GET          (70),
   LC_CONFIGX_SET          (71),
   LC_MACRO_HANDLE         (72),
   LC_MACRO_SET            (73),
   LC_MACRO_GET            (74),
   LC_MACRO_PARA_SET       (75),
   LC_MACRO_PARA_GET       (76),
   CS_ALLOCATE             (96),
   CS_SET_STATE            (98),
   CS_DRIVE                (100),
   CS_ACCESSORY            (101),
   CS_BIN_STATE            (102),
   CS_POM                  (103),
   CS_RC_PLUS              (104),
   CS_PROG                 (111),
   LOGON_ACK               (112),
   LOCAL_PING              (113),
   LOGON_REJECTED          (114),
   LOCAL_ACCESSORY         (115),
   LOCAL_EMITTER           (127),
   SYS_MAGIC               (129),
   SYS_PONG                (130),
   SYS_P_VERSION           (131),
   SYS_UNIQUE_ID           (132),
   SYS_SW_VERSION          (133),
   SYS_ERROR               (134),
   SYS_IDENTIFY_STATE      (135),
   NODETAB_COUNT           (136),
   NODETAB                 (137),
   PKT_CAPACITY            (138),
   NODE_NA                 (139),
   NODE_LOST               (140),
   NODE_NEW                (141),
   STALL                   (142),
   FW_UPDATE_STAT          (143),
   FEATURE                 (144),
   FEATURE_NA              (145),
   FEATURE_COUNT           (146),
   VENDOR                  (147),
   VENDOR_ACK              (148),
   STRING                  (149),
   BM_OCC                  (160),
   BM_FREE                 (161),
   BM_MULTIPLE             (162),
   BM_ADDRESS              (163),
   BM_ACCESSORY            (164),
   BM_CV                   (165),
   BM_SPEED                (166),
   BM_CURRENT              (167),
   BM_XPOM                 (168),
   BM_CONFIDENCE           (169),
   BM_DYN_STATE            (170),
   BM_RC_PLUS              (171),
   BM_POSITION             (172),
   BOOST_STAT              (176),
   BOOST_CURRENT           (177),
   BOOST_DIAGNOSTIC        (178),
   NEW_DECODER             (179),
   ID_SEARCH_ACK           (180),
   ADDR_CHANGE_ACK         (181),
   ACCESSORY_STATE         (184),
   ACCESSORY_PARA          (185),
   ACCESSORY_NOTIFY        (186),
   LC_STAT                 (192),
   LC_NA                   (193),
   LC_CONFIG               (194),
   LC_KEY                  (195),
   LC_WAIT                 (196),
   LC_CONFIGX              (197),
   LC_MACRO_STATE          (200),
   LC_MACRO                (201),
   LC_MACRO_PARA           (202),
   CS_ALLOC_ACK            (224),
   CS_STATE                (225),
   CS_DRIVE_ACK            (226),
   CS_ACCESSORY_ACK        (227),
   CS_POM_ACK              (228),
   CS_DRIVE_MANUAL         (229),
   CS_DRIVE_EVENT          (230),
   CS_ACCESSORY_MANUAL     (231),
   CS_RCPLUS_ACK           (232),
   CS_PROG_STATE           (239),
   LOGON                   (240),
   LOCAL_PONG              (241),
   /**
    * 0xff is both a real code and the fallback of fromCode, so an unknown code and a received 0xff
    * both become NOP.
    */
   NOP                     (0xff);

   /**
    * Indexed by code; every slot no constant claims stays null, and of two constants sharing a
    * code only the later one would remain.
    */
   private static final MessageType[] BY_CODE = new MessageType[256];

   private final int code;

   static {
      // Runs once at class load; a code outside 0 to 255 would throw
      // ArrayIndexOutOfBoundsException here and fail class initialisation.
      for(MessageType enm: MessageType.values()) {
         BY_CODE[enm.code] = enm;
      }
   }

   MessageType(int c) {
      code = c;
   }

   public static MessageType fromCode(int code)
   {
      // Masking keeps any int in range, e.g. fromCode(-1) and fromCode(0x1ff) both read slot 255,
      // and fromCode(28) finds null and returns NOP.
      final MessageType mt = BY_CODE[code & 0xff];
      return mt == null ? NOP : mt;
   }

   /**
    * ResponseWaiter.offerResponse uses this to record an error for the pending request.
    */
   public boolean isError()
   { return this == SYS_ERROR; }

   /**
    * ResponseWaiter.offerResponse uses this to update its stall flag.
    */
   public boolean isStall()
   { return this == STALL; }

   /**
    * The same value serves as the index into BY_CODE.
    */
   public int getCode() {
      return code;
   }
}
