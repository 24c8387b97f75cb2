/**
 * Groups named int constants into families (flags, states, types, indices, directions, screen
 * size) for other classes to read by name. The class has no methods and no instance state. Each
 * field is a compile-time constant, so every class that reads one embeds its value and must be
 * rebuilt when that value changes. Many families reuse the same small integers, and several names
 * in different families share one value, so two names being equal by value says nothing about them
 * meaning the same thing.
 */
public class Constants {
  /**
   * The CODE values are declared out of order (6, 7, 5, 11), and 11 leaves a gap after 7, so code
   * that loops over them cannot assume a contiguous run.
   */
  static final int CODE_6 = 6;
  static final int CODE_7 = 7;
  static final int CODE_5 = 5;
  static final int CODE_11 = 11;
  /**
   * LEVEL starts at 1 rather than 0, so using one directly as an array index skips slot 0.
   * Subtracting LEVEL_1 first maps them onto 0-based slots, e.g. LEVEL_3 - LEVEL_1 gives 2.
   */
  static final int LEVEL_1 = 1;
  static final int LEVEL_2 = 2;
  static final int LEVEL_3 = 3;
  static final int LEVEL_4 = 4;
  
  /**
   * Each FLAG value is a single power of two, from 2^0 up to FLAG_524288 (2^19), so any set of
   * them can be combined with | and tested with & without overlapping bits. No single FLAG holds
   * 2^18 (262144); that bit appears only inside the combined values below.
   */
  static final int FLAG_1 = 1;
  static final int FLAG_2 = 2;
  static final int FLAG_4 = 4;
  static final int FLAG_8 = 8;
  static final int FLAG_16 = 16;
  static final int FLAG_32 = 32;
  static final int FLAG_64 = 64;
  static final int FLAG_128 = 128;
  static final int FLAG_256 = 256;
  static final int FLAG_512 = 512;
  static final int FLAG_1024 = 1024;
  static final int FLAG_2048 = 2048;
  static final int FLAG_4096 = 4096;
  static final int FLAG_8192 = 8192;
  static final int FLAG_16384 = 16384;
  static final int FLAG_32768 = 32768;
  static final int FLAG_65536 = 65536;
  static final int FLAG_131072 = 131072;
  /**
   * This is not a single bit: 262176 = 262144 + 32, which is bit 18 together with FLAG_32. So (x &
   * FLAGS_262176) != 0 is true when either bit is set, while testing for == FLAGS_262176 needs
   * both.
   */
  static final int FLAGS_262176 = 262176;
  static final int FLAG_524288 = 524288;
  /**
   * 4100 = 4096 + 4, the union of FLAG_4096 and FLAG_4.
   */
  static final int FLAGS_4100 = 4100;
  /**
   * 16640 = 16384 + 256, the union of FLAG_16384 and FLAG_256.
   */
  static final int FLAGS_16640 = 16640;
  
  /**
   * 8256 = 8192 + 64, FLAG_8192 together with FLAG_64.
   */
  static final int FLAGS_8256 = 8256;
  /**
   * 32784 = 32768 + 16, FLAG_32768 together with FLAG_16.
   */
  static final int FLAGS_32784 = 32784;
  
  /**
   * 328192 = 262144 + 65536 + 512, which packs three bits into one mask: bit 18, FLAG_65536 and
   * FLAG_512.
   */
  static final int FLAGS_328192 = 328192;
  /**
   * 262656 = 262144 + 512, bit 18 and FLAG_512. It is FLAGS_328192 without FLAG_65536, so a value
   * can fully match this mask while failing the other.
   */
  static final int FLAGS_262656 = 262656;
  
  static final int COUNT_4 = 4;
  
  static final int MODE_0 = 0;
  static final int MODE_1 = 1;
  static final int MODE_2 = 2;
  static final int MODE_3 = 3;
  static final int MODE_4 = 4;

  static final int PHASE_0 = 0;
  static final int PHASE_1 = 1;
  static final int PHASE_2 = 2;
  
  static final int STAGE_0 = 0;
  static final int STAGE_1 = 1;
  static final int STAGE_2 = 2;
  
  static final int STEP_1 = 1;
  static final int STEP_2 = 2;
  
  /**
   * SIDE 0 to 3 are the same values that MapObject.compareSide and pickDirection return.
   * compareSide also returns 0 when the point shares neither row nor column.
   */
  static final int SIDE_0 = 0;
  static final int SIDE_1 = 1;
  static final int SIDE_2 = 2;
  static final int SIDE_3 = 3;
  
  /**
   * INDEX 0 to 15 covers sixteen consecutive slots, so INDEX_15 is the last valid position in a
   * 16-element array, the same length as CELL_16.
   */
  static final int INDEX_0 = 0;
  static final int INDEX_1 = 1;
  static final int INDEX_2 = 2;
  static final int INDEX_3 = 3;
  static final int INDEX_4 = 4;
  static final int INDEX_5 = 5;
  static final int INDEX_6 = 6;
  static final int INDEX_7 = 7;
  static final int INDEX_8 = 8;
  static final int INDEX_9 = 9;
  static final int INDEX_10 = 10;
  static final int INDEX_11 = 11;
  static final int INDEX_12 = 12;
  static final int INDEX_13 = 13;
  static final int INDEX_14 = 14;
  static final int INDEX_15 = 15;
  
  static final int LAYER_0 = 0;
  static final int LAYER_1 = 1;
  static final int LAYER_2 = 2;
  
  static final int ALIGN_0 = 0;
  static final int ALIGN_1 = 1;
  static final int ALIGN_2 = 2;
  static final int ALIGN_3 = 3;
  
  static final int SLOT_0 = 0;
  static final int SLOT_1 = 1;
  static final int SLOT_2 = 2;
  static final int SLOT_3 = 3;
  static final int SLOT_4 = 4;
  static final int SLOT_5 = 5;
  static final int SLOT_6 = 6;
  
  /**
   * 240 by 320 is taller than it is wide. Halving each gives the centre point (120, 160).
   */
  static final int SCREEN_WIDTH = 240;
  static final int SCREEN_HEIGHT = 320;
  
  static final int TOGGLE_0 = 0;
  static final int TOGGLE_1 = 1;
  
  /**
   * HEADING 0 to 7 equal the eight cases of MapObject.setVelocityByDirection. There, 0 gives
   * negative dy, 1 negative dx, 2 positive dy and 3 positive dx. Codes 4 to 7 are diagonals at
   * half speed per axis: 4 makes both negative, 5 makes dy positive and dx negative, 6 makes both
   * positive, and 7 makes dy negative and dx positive.
   */
  static final int HEADING_0 = 0;
  static final int HEADING_1 = 1;
  static final int HEADING_2 = 2;
  static final int HEADING_3 = 3;
  static final int HEADING_4 = 4;
  static final int HEADING_5 = 5;
  static final int HEADING_6 = 6;
  static final int HEADING_7 = 7;
  
  /**
   * CHOICE_NONE is -1, below the 0 to 7 run, so it can mark that nothing is chosen without
   * colliding with a real choice. MapObject.getFacing also returns -1 when no facing fits.
   */
  static final int CHOICE_NONE = -1;
  static final int CHOICE_0 = 0;
  static final int CHOICE_1 = 1;
  static final int CHOICE_2 = 2;
  static final int CHOICE_3 = 3;
  static final int CHOICE_4 = 4;  
  static final int CHOICE_5 = 5;
  static final int CHOICE_6 = 6;
  static final int CHOICE_7 = 7;
  
  static final int SWITCH_0 = 0;
  static final int SWITCH_1 = 1;  
  
  static final int TIER_0 = 0;
  static final int TIER_1 = 1;
  static final int TIER_2 = 2;
  
  static final int RANK_1 = 1;
  static final int RANK_2 = 2;
  static final int RANK_3 = 3;
  
  static final int GRADE_1 = 1;
  static final int GRADE_3 = 3;
  static final int GRADE_4 = 4;
  
  static final int CLASS_1 = 1;
  static final int CLASS_4 = 4;
  static final int CLASS_5 = 5;
  /**
   * ACTOR_33 equals TYPE_33 and STATE_33, and ACTOR_5 equals CLASS_5. A switch over one variable
   * cannot list two of these as separate cases, because Java rejects duplicate case labels.
   */
  static final int ACTOR_33 = 33;
  static final int ACTOR_5 = 5;
  
  /**
   * TYPE starts at 6, so values 0 to 5 have no TYPE name. MapObject's step methods special-case
   * types 0 and 43, and neither of those has a TYPE constant.
   */
  static final int TYPE_6 = 6;
  static final int TYPE_7 = 7;
  static final int TYPE_8 = 8;
  static final int TYPE_9 = 9;
  static final int TYPE_10 = 10;
  static final int TYPE_11 = 11;
  static final int TYPE_12 = 12;
  static final int TYPE_13 = 13;
  static final int TYPE_14 = 14;
  static final int TYPE_15 = 15;
  static final int TYPE_16 = 16;
  static final int TYPE_17 = 17;
  static final int TYPE_18 = 18;
  static final int TYPE_19 = 19;
  static final int TYPE_20 = 20;
  static final int TYPE_21 = 21;
  static final int TYPE_22 = 22;
  static final int TYPE_23 = 23;
  static final int TYPE_24 = 24;
  static final int TYPE_25 = 25;
  static final int TYPE_26 = 26;
  static final int TYPE_27 = 27;
  static final int TYPE_28 = 28;
  static final int TYPE_29 = 29;
  static final int TYPE_30 = 30;
  static final int TYPE_31 = 31;
  static final int TYPE_32 = 32;
  static final int TYPE_33 = 33;
  static final int TYPE_34 = 34;
  static final int TYPE_35 = 35;
  static final int TYPE_36 = 36;
  
  static final int TYPE_37 = 37;
  /**
   * Holds the same 37 as TYPE_37, so a test against either name matches the same value. Changing
   * one without the other would split them.
   */
  static final int TYPE_37_ALT = 37;
  static final int TYPE_38 = 38;
  /**
   * Equals TYPE_6, and also CODE_6 and UNIT_6.
   */
  static final int TYPE_6_ALT = 6;

  
  /**
   * UNIT values 38 to 44 pick up where TYPE ends, but UNIT_38 repeats TYPE_38. The two families
   * therefore overlap by one value rather than forming one unbroken sequence.
   */
  static final int UNIT_38 = 38;
  static final int UNIT_39 = 39;
  static final int UNIT_40 = 40;
  static final int UNIT_41 = 41;
  static final int UNIT_42 = 42;
  static final int UNIT_43 = 43;
  /**
   * Shares the value 43 with UNIT_43 and STATE_43; state 43 is the one MapObject gives longer steps.
   */
  static final int UNIT_43_ALT = 43;
  static final int UNIT_44 = 44;
  static final int UNIT_6 = 6;
  
  /**
   * The families chain with one shared value at each seam: ITEM_44 = UNIT_44, EFFECT_52 = ITEM_52,
   * SHOT_53 = EFFECT_53 and LIMIT_54 = SHOT_54. Shifting one family's values means checking its
   * neighbours for new collisions.
   */
  static final int ITEM_44 = 44;
  static final int ITEM_45 = 45;
  static final int ITEM_46 = 46;
  static final int ITEM_47 = 47;
  static final int ITEM_48 = 48;
  static final int ITEM_49 = 49;
  /**
   * Repeats 49, so it stands for the same value as ITEM_49.
   */
  static final int ITEM_49_ALT = 49;
  static final int ITEM_50 = 50;
  /**
   * ITEM_2 and ITEM_1 sit among the 44 to 52 run but carry small values, shared with names such as
   * STATE_1 and STATE_2.
   */
  static final int ITEM_2 = 2;
  /**
   * Repeats 50, the same value as ITEM_50.
   */
  static final int ITEM_50_ALT = 50;
  static final int ITEM_51 = 51;
  static final int ITEM_52 = 52;
  static final int ITEM_1 = 1;
  
  static final int EFFECT_52 = 52;
  static final int EFFECT_53 = 53;
  static final int EFFECT_1 = 1;
  
  static final int SHOT_53 = 53;
  static final int SHOT_54 = 54;
  static final int SHOT_1 = 1;
  
  /**
   * LIMIT_54 and LIMIT_63 bound the run 54 to 63. Apart from LIMIT_54 = SHOT_54, no other name in
   * this class uses a value in that range.
   */
  static final int LIMIT_54 = 54;
  static final int LIMIT_63 = 63;
  
  static final int ORDER_0 = 0;
  static final int ORDER_1 = 1;
  static final int ORDER_2 = 2;
  static final int ORDER_3 = 3;
  static final int ORDER_4 = 4;
  
  static final int SPAN_31 = 31;
  
  static final int ENTRY_0 = 0;
  static final int ENTRY_1 = 1;
  static final int ENTRY_2 = 2;
  static final int ENTRY_3 = 3;
  static final int ENTRY_4 = 4;
  static final int ENTRY_5 = 5;
  static final int ENTRY_6 = 6;
  static final int ENTRY_7 = 7;
  static final int ENTRY_8 = 8;
  static final int ENTRY_9 = 9;
  static final int ENTRY_10 = 10;
  static final int ENTRY_11 = 11;
  static final int ENTRY_12 = 12;
  static final int ENTRY_13 = 13;
  static final int ENTRY_14 = 14;
  static final int ENTRY_15 = 15;
  static final int ENTRY_16 = 16;
  static final int ENTRY_17 = 17;
  static final int ENTRY_18 = 18;
  /**
   * ENTRY runs 0 to 18 without gaps and then jumps to 30, so 19 to 29 have no ENTRY name.
   */
  static final int ENTRY_30 = 30;
  
  
  static final int PAIR_0 = 0;
  static final int PAIR_1 = 1;

  static final int PAIR_2 = 2;
  static final int PAIR_3 = 3;
  
  static final int FACTOR_2 = 2;
  
  static final int SELECT_0 = 0;
  static final int SELECT_1 = 1;
  
  static final int OPTION_0 = 0;
  static final int OPTION_1 = 1;
  static final int OPTION_2 = 2;
  static final int OPTION_3 = 3;
  static final int OPTION_4 = 4;
  static final int OPTION_5 = 5;

  
  /**
   * Declared out of order (7, 10, 8, 9), yet together they cover 7 to 10 without gaps.
   */
  static final int AMOUNT_7 = 7;
  static final int AMOUNT_10 = 10;
  static final int AMOUNT_8 = 8;
  static final int AMOUNT_9 = 9;
  
  static final int PERIOD_10 = 10;
  static final int PERIOD_20 = 20;
  static final int PERIOD_21 = 21;
  
  
  static final int RATE_15 = 15;
  static final int RATE_17 = 17;
  static final int RATE_18 = 18;
  /**
   * STATE 0 to 52 is the longest contiguous family here. MapObject.takeHit compares stateIndex
   * against 8, 9, 14 and 30 and sets 9 or 14, all values inside this range.
   */
  static final int STATE_0 = 0;
  static final int STATE_1 = 1;
  static final int STATE_2 = 2;
  static final int STATE_3 = 3;
  static final int STATE_4 = 4;
  static final int STATE_5 = 5;
  static final int STATE_6 = 6;
  static final int STATE_7 = 7;
  static final int STATE_8 = 8;
  static final int STATE_9 = 9;
  static final int STATE_10 = 10;
  
  static final int STATE_11 = 11;
  static final int STATE_12 = 12;
  static final int STATE_13 = 13;
  static final int STATE_14 = 14;
  
  static final int STATE_15 = 15;
  static final int STATE_16 = 16;
  static final int STATE_17 = 17;
  static final int STATE_18 = 18;
  static final int STATE_19 = 19;
  static final int STATE_20 = 20;
  static final int STATE_21 = 21;
  static final int STATE_22 = 22;
  static final int STATE_23 = 23;
  static final int STATE_24 = 24;
  static final int STATE_25 = 25;
  static final int STATE_26 = 26;
  static final int STATE_27 = 27;
  static final int STATE_28 = 28;
  static final int STATE_29 = 29;
  static final int STATE_30 = 30;
  static final int STATE_31 = 31;
  
  static final int STATE_32 = 32;
  static final int STATE_33 = 33;
  static final int STATE_34 = 34;
  static final int STATE_35 = 35;
  static final int STATE_36 = 36;
  static final int STATE_37 = 37;
  static final int STATE_38 = 38;
  static final int STATE_39 = 39;
  static final int STATE_40 = 40;
  static final int STATE_41 = 41;
  static final int STATE_42 = 42;
  static final int STATE_43 = 43;
  static final int STATE_44 = 44;
  static final int STATE_45 = 45;
  static final int STATE_46 = 46;
  static final int STATE_47 = 47;
  static final int STATE_48 = 48;
  static final int STATE_49 = 49;
  static final int STATE_50 = 50;
  static final int STATE_51 = 51;
  static final int STATE_52 = 52;
  
  static final int FRAME_0 = 0;
  static final int FRAME_1 = 1;
  static final int FRAME_2 = 2;
  static final int FRAME_3 = 3;
  static final int FRAME_4 = 4;
  static final int FRAME_5 = 5;
  static final int FRAME_6 = 6;
  
  static final int PART_0 = 0;
  static final int PART_1 = 1;
  static final int PART_2 = 2;
  static final int PART_3 = 3;
  static final int PART_4 = 4;
  static final int PART_5 = 5;
  
  static final int PIECE_0 = 0;
  static final int PIECE_1 = 1;
  static final int PIECE_2 = 2;
  static final int PIECE_3 = 3;
  static final int PIECE_4 = 4;
  static final int PIECE_5 = 5;
  static final int PIECE_6 = 6;
  static final int PIECE_7 = 7;
  static final int PIECE_8 = 8;
  static final int PIECE_9 = 9;
  
  static final int PIECE_10 = 10;
  static final int PIECE_11 = 11;
  static final int PIECE_12 = 12;
  
  static final int CELL_0 = 0;
  static final int CELL_1 = 1;
  static final int CELL_2 = 2;
  static final int CELL_3 = 3;
  static final int CELL_4 = 4;
  static final int CELL_5 = 5;
  static final int CELL_6 = 6;
  static final int CELL_7 = 7;
  static final int CELL_8 = 8;
  static final int CELL_9 = 9;
  static final int CELL_10 = 10;
  static final int CELL_11 = 11;
  
  /**
   * CELL jumps from 11 to 16, so 12 to 15 have no CELL name.
   */
  static final int CELL_16 = 16;
  
  static final int ROW_0 = 0;
  static final int ROW_1 = 1;
  static final int ROW_2 = 2;
  static final int ROW_3 = 3;
  static final int ROW_4 = 4;
  static final int ROW_5 = 5;
  
  
  static final int ORIGIN_0 = 0;
  
  static final int COLUMN_0 = 0;
  static final int COLUMN_1 = 1;
  static final int COLUMN_2 = 2;
  static final int COLUMN_3 = 3;
  static final int COLUMN_4 = 4;
  static final int COLUMN_5 = 5;
  static final int COLUMN_6 = 6;
  static final int COLUMN_7 = 7;

  static final int GROUP_0 = 0;
  static final int GROUP_1 = 1;
  static final int GROUP_2 = 2;
  static final int GROUP_3 = 3;
  static final int GROUP_4 = 4;
  
  static final int SET_0 = 0;
  static final int SET_1 = 1;
  static final int SET_2 = 2;
  static final int SET_3 = 3;
  static final int SET_4 = 4;
  static final int SET_5 = 5;

  static final int LINE_1 = 1;
  static final int LINE_2 = 2;
  static final int LINE_3 = 3;
  static final int LINE_4 = 4;
  static final int LINE_5 = 5;

  static final int LINE_6 = 6;
  static final int LINE_7 = 7;
  static final int LINE_8 = 8;
  static final int LINE_9 = 9;
  static final int LINE_10 = 10;
  
  /**
   * BINARY_0 and BINARY_1 share 0 and 1 with TOGGLE, SWITCH and SELECT.
   */
  static final int BINARY_0 = 0;
  static final int BINARY_1 = 1;
  
  
  static final int SECTION_0 = 0;
  static final int SECTION_1 = 1;
  static final int SECTION_2 = 2;
  static final int SECTION_3 = 3;
  static final int SECTION_4 = 4;
  static final int SECTION_5 = 5;
  
  static final int QUARTER_0 = 0;
  static final int QUARTER_1 = 1;
  static final int QUARTER_2 = 2;
  static final int QUARTER_3 = 3;
  
  /**
   * NUMBER runs 1 to 27 with no gaps, so NUMBER_n equals n for every name in the family.
   */
  static final int NUMBER_1 = 1;
  static final int NUMBER_2 = 2;
  static final int NUMBER_3 = 3;
  static final int NUMBER_4 = 4;
  static final int NUMBER_5 = 5;
  static final  int NUMBER_6 = 6;
  static final  int NUMBER_7 = 7;
  static final  int NUMBER_8 = 8;
  static final  int NUMBER_9 = 9;
  static final  int NUMBER_10 = 10;
  static final  int NUMBER_11 = 11;
  static final  int NUMBER_12 = 12;
  static final  int NUMBER_13 = 13;
  static final  int NUMBER_14 = 14;
  static final  int NUMBER_15 = 15;
  static final  int NUMBER_16 = 16;
  static final  int NUMBER_17 = 17;
  static final  int NUMBER_18 = 18;
  static final  int NUMBER_19 = 19;
  static final  int NUMBER_20 = 20;
  static final  int NUMBER_21 = 21;
  static final  int NUMBER_22 = 22;
  static final  int NUMBER_23 = 23;
  static final  int NUMBER_24 = 24;
  static final  int NUMBER_25 = 25;
  static final  int NUMBER_26 = 26;
  static final  int NUMBER_27 = 27;
  
  /**
   * SEGMENT 0 to 5 repeats the same six values as SECTION, SET, ROW and PART, so these names are
   * interchangeable by value only.
   */
  static final  int SEGMENT_0 = 0;
  static final int SEGMENT_1 = 1;
  static final int SEGMENT_2 = 2;
  static final int SEGMENT_3 = 3;
  static final int SEGMENT_4 = 4;
  static final int SEGMENT_5 = 5;
}
