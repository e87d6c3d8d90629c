/*
 * Declares no methods, only fixed integer data of two kinds: int constants whose values run from 0
 * to 73, and int arrays that each hold a set of large id values. When a constant is used as a
 * zero-based slot into one of the arrays, it works only if its value is below that array's length;
 * a value of 40, for example, needs an array of at least 41 entries. Nothing in the code ties a
 * given constant to a given array, so whoever reads them has to keep each pairing correct. The int
 * constants are compile-time constants, so Java copies their values into every class that reads
 * them, and changing one here means recompiling those readers. The class is abstract, so it cannot
 * be created with new, and its members are reached through the class name.
 */
package app.theme;

// Styleable attribute id sets and the indices of single attributes within them.
public abstract class ThemeAttrs{
    /**
     * As a zero-based slot, 15 selects the sixteenth entry of an array. That entry exists in the
     * 29-entry STYLEABLE_1 but not in the 6-entry STYLEABLE_5, where reading slot 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int ATTR_1=15;
    /**
     * A slot of 40 needs at least 41 entries: the 42-entry STYLEABLE_29 reaches it, while the
     * 24-entry STYLEABLE_34 does not.
     */
    public static final int ATTR_2=40;
    /**
     * 4 is the last slot of five-entry arrays such as STYLEABLE_23, STYLEABLE_36 and STYLEABLE_71,
     * and lies past the end of any four-entry array.
     */
    public static final int ATTR_3=4;
    public static final int ATTR_4=9;
    public static final int ATTR_5=14;
    public static final int ATTR_6=5;
    public static final int ATTR_7=35;
    public static final int ATTR_8=16;
    /**
     * 41 is the last slot of a 42-entry array such as STYLEABLE_29; the next value, 42, would
     * already be past that array's end.
     */
    public static final int ATTR_9=41;
    public static final int ATTR_10=5;
    public static final int ATTR_11=10;
    /**
     * Same value as ATTR_1. Two names holding the same number can still address different entries
     * when read against different arrays, so matching values are no reason to merge or swap the
     * names.
     */
    public static final int ATTR_12=15;
    public static final int ATTR_13=6;
    /**
     * Zero is the first slot and fits any array with at least one entry, including single-entry
     * sets such as STYLEABLE_2. It does not fit the empty STYLEABLE_4 or STYLEABLE_14, where even
     * slot 0 is out of range.
     */
    public static final int ATTR_14=0;
    public static final int ATTR_15=36;
    public static final int ATTR_16=17;
    /**
     * 6 is the last slot of seven-entry arrays such as STYLEABLE_17, STYLEABLE_30, STYLEABLE_43,
     * STYLEABLE_47, STYLEABLE_52 and STYLEABLE_73.
     */
    public static final int ATTR_17=6;
    public static final int ATTR_18=16;
    /**
     * 1 is the last slot of two-entry sets such as STYLEABLE_6 and STYLEABLE_9, and is out of
     * range for single-entry sets such as STYLEABLE_2 and STYLEABLE_3.
     */
    public static final int ATTR_19=1;
    public static final int ATTR_20=37;
    public static final int ATTR_21=18;
    public static final int ATTR_22=0;
    public static final int ATTR_23=7;
    public static final int ATTR_24=17;
    public static final int ATTR_25=2;
    public static final int ATTR_26=38;
    public static final int ATTR_27=19;
    public static final int ATTR_28=1;
    /**
     * 8 is the last slot of nine-entry arrays such as STYLEABLE_11, STYLEABLE_21, STYLEABLE_67 and
     * STYLEABLE_91.
     */
    public static final int ATTR_29=8;
    public static final int ATTR_30=18;
    public static final int ATTR_31=3;
    public static final int ATTR_32=39;
    public static final int ATTR_33=20;
    public static final int ATTR_34=2;
    public static final int ATTR_35=9;
    public static final int ATTR_36=0;
    public static final int ATTR_37=19;
    public static final int ATTR_38=0;
    public static final int ATTR_39=4;
    /**
     * Each of these constants is a static final int set from a literal, so the compiler writes the
     * number itself into any other class that reads ATTR_40. Changing 40 here without recompiling
     * that class leaves it using the old value.
     */
    public static final int ATTR_40=40;
    public static final int ATTR_41=0;
    /**
     * 21 is the final slot of 22-entry arrays such as STYLEABLE_18 and STYLEABLE_74, and lies
     * beyond the 17-entry STYLEABLE_22 and STYLEABLE_49.
     */
    public static final int ATTR_42=21;
    public static final int ATTR_43=3;
    public static final int ATTR_44=10;
    public static final int ATTR_45=1;
    public static final int ATTR_46=20;
    public static final int ATTR_47=1;
    public static final int ATTR_48=5;
    public static final int ATTR_49=41;
    public static final int ATTR_50=1;
    /**
     * 23 is the last slot of STYLEABLE_24 and STYLEABLE_34, which both have 24 entries. It is past
     * the end of STYLEABLE_62 and STYLEABLE_64, whose 21 entries stop at slot 20.
     */
    public static final int ATTR_51=23;
    public static final int ATTR_52=4;
    public static final int ATTR_53=0;
    /**
     * 11 is the last slot of 12-entry arrays such as STYLEABLE_57, STYLEABLE_63, STYLEABLE_110 and
     * STYLEABLE_136.
     */
    public static final int ATTR_54=11;
    public static final int ATTR_55=21;
    public static final int ATTR_56=2;
    public static final int ATTR_57=6;
    public static final int ATTR_58=42;
    public static final int ATTR_59=2;
    public static final int ATTR_60=5;
    public static final int ATTR_61=1;
    /**
     * 12 is the last slot of the 13-entry STYLEABLE_27, STYLEABLE_65, STYLEABLE_78 and
     * STYLEABLE_113.
     */
    public static final int ATTR_62=12;
    public static final int ATTR_63=0;
    public static final int ATTR_64=22;
    public static final int ATTR_65=3;
    public static final int ATTR_66=7;
    public static final int ATTR_67=43;
    public static final int ATTR_68=3;
    public static final int ATTR_69=6;
    /**
     * 13 is the last slot of the 14-entry STYLEABLE_59 and STYLEABLE_126.
     */
    public static final int ATTR_70=13;
    public static final int ATTR_71=1;
    public static final int ATTR_72=23;
    public static final int ATTR_73=4;
    public static final int ATTR_74=8;
    public static final int ATTR_75=44;
    public static final int ATTR_76=4;
    public static final int ATTR_77=14;
    /**
     * 24 is the last slot of the 25-entry STYLEABLE_118, and lies past the 24-entry STYLEABLE_24
     * and STYLEABLE_34.
     */
    public static final int ATTR_78=24;
    public static final int ATTR_79=5;
    public static final int ATTR_80=9;
    public static final int ATTR_81=45;
    public static final int ATTR_82=5;
    public static final int ATTR_83=0;
    public static final int ATTR_84=15;
    public static final int ATTR_85=25;
    public static final int ATTR_86=6;
    public static final int ATTR_87=10;
    public static final int ATTR_88=46;
    public static final int ATTR_89=6;
    public static final int ATTR_90=0;
    /**
     * 16 is the last slot of the 17-entry STYLEABLE_22 and STYLEABLE_49, and lies just past the
     * end of the 16-entry STYLEABLE_99 and STYLEABLE_130.
     */
    public static final int ATTR_91=16;
    public static final int ATTR_92=0;
    /**
     * 26 is the last slot of the 27-entry STYLEABLE_20 and STYLEABLE_129.
     */
    public static final int ATTR_93=26;
    public static final int ATTR_94=7;
    public static final int ATTR_95=12;
    public static final int ATTR_96=47;
    public static final int ATTR_97=7;
    public static final int ATTR_98=0;
    public static final int ATTR_99=1;
    public static final int ATTR_100=0;
    public static final int ATTR_101=19;
    public static final int ATTR_102=1;
    public static final int ATTR_103=27;
    public static final int ATTR_104=8;
    public static final int ATTR_105=14;
    public static final int ATTR_106=48;
    public static final int ATTR_107=8;
    public static final int ATTR_108=1;
    public static final int ATTR_109=1;
    public static final int ATTR_110=20;
    public static final int ATTR_111=2;
    /**
     * 28 is the final slot of the 29-entry STYLEABLE_1 and STYLEABLE_114.
     */
    public static final int ATTR_112=28;
    public static final int ATTR_113=9;
    public static final int ATTR_114=49;
    public static final int ATTR_115=9;
    public static final int ATTR_116=2;
    public static final int ATTR_117=0;
    public static final int ATTR_118=21;
    /**
     * 31 is out of range for the 30-entry STYLEABLE_134, whose last slot is 29, but lies inside
     * the 36-entry STYLEABLE_101.
     */
    public static final int ATTR_119=31;
    public static final int ATTR_120=0;
    public static final int ATTR_121=50;
    public static final int ATTR_122=10;
    public static final int ATTR_123=3;
    public static final int ATTR_124=1;
    public static final int ATTR_125=0;
    public static final int ATTR_126=32;
    public static final int ATTR_127=51;
    public static final int ATTR_128=11;
    public static final int ATTR_129=4;
    public static final int ATTR_130=2;
    public static final int ATTR_131=0;
    public static final int ATTR_132=1;
    public static final int ATTR_133=33;
    public static final int ATTR_134=0;
    public static final int ATTR_135=52;
    public static final int ATTR_136=12;
    public static final int ATTR_137=5;
    public static final int ATTR_138=0;
    public static final int ATTR_139=1;
    public static final int ATTR_140=2;
    public static final int ATTR_141=34;
    public static final int ATTR_142=1;
    public static final int ATTR_143=53;
    public static final int ATTR_144=13;
    public static final int ATTR_145=6;
    public static final int ATTR_146=0;
    public static final int ATTR_147=1;
    public static final int ATTR_148=2;
    /**
     * 35 is the last slot of the 36-entry STYLEABLE_101.
     */
    public static final int ATTR_149=35;
    public static final int ATTR_150=2;
    public static final int ATTR_151=54;
    /**
     * 14 lies just past the 14-entry STYLEABLE_59 and STYLEABLE_126, whose last slot is 13, but
     * fits the 16-entry STYLEABLE_99 and STYLEABLE_130.
     */
    public static final int ATTR_152=14;
    public static final int ATTR_153=7;
    public static final int ATTR_154=1;
    public static final int ATTR_155=2;
    public static final int ATTR_156=3;
    public static final int ATTR_157=3;
    public static final int ATTR_158=55;
    public static final int ATTR_159=15;
    public static final int ATTR_160=8;
    public static final int ATTR_161=2;
    public static final int ATTR_162=0;
    public static final int ATTR_163=4;
    public static final int ATTR_164=56;
    public static final int ATTR_165=16;
    public static final int ATTR_166=9;
    public static final int ATTR_167=3;
    public static final int ATTR_168=1;
    public static final int ATTR_169=1;
    public static final int ATTR_170=0;
    public static final int ATTR_171=5;
    public static final int ATTR_172=57;
    public static final int ATTR_173=17;
    /**
     * 10 is the last slot of 11-entry arrays such as STYLEABLE_44, STYLEABLE_76, STYLEABLE_79,
     * STYLEABLE_116 and STYLEABLE_137.
     */
    public static final int ATTR_174=10;
    public static final int ATTR_175=4;
    public static final int ATTR_176=2;
    public static final int ATTR_177=2;
    public static final int ATTR_178=6;
    public static final int ATTR_179=58;
    public static final int ATTR_180=18;
    public static final int ATTR_181=11;
    public static final int ATTR_182=5;
    public static final int ATTR_183=3;
    public static final int ATTR_184=3;
    public static final int ATTR_185=7;
    public static final int ATTR_186=59;
    public static final int ATTR_187=19;
    public static final int ATTR_188=12;
    public static final int ATTR_189=6;
    public static final int ATTR_190=4;
    public static final int ATTR_191=4;
    public static final int ATTR_192=0;
    public static final int ATTR_193=8;
    public static final int ATTR_194=60;
    public static final int ATTR_195=20;
    public static final int ATTR_196=13;
    public static final int ATTR_197=7;
    public static final int ATTR_198=5;
    public static final int ATTR_199=0;
    public static final int ATTR_200=1;
    public static final int ATTR_201=9;
    public static final int ATTR_202=61;
    public static final int ATTR_203=21;
    public static final int ATTR_204=14;
    public static final int ATTR_205=8;
    public static final int ATTR_206=7;
    public static final int ATTR_207=2;
    public static final int ATTR_208=10;
    /**
     * 64 needs at least 65 entries. The 74-entry STYLEABLE_132 and the 76-entry STYLEABLE_66 have
     * that many; the 42-entry STYLEABLE_29 does not.
     */
    public static final int ATTR_209=64;
    public static final int ATTR_210=22;
    public static final int ATTR_211=15;
    public static final int ATTR_212=9;
    public static final int ATTR_213=8;
    public static final int ATTR_214=3;
    public static final int ATTR_215=11;
    public static final int ATTR_216=65;
    public static final int ATTR_217=23;
    public static final int ATTR_218=16;
    public static final int ATTR_219=10;
    public static final int ATTR_220=9;
    public static final int ATTR_221=4;
    public static final int ATTR_222=12;
    public static final int ATTR_223=66;
    public static final int ATTR_224=24;
    public static final int ATTR_225=17;
    public static final int ATTR_226=11;
    public static final int ATTR_227=10;
    public static final int ATTR_228=5;
    public static final int ATTR_229=13;
    public static final int ATTR_230=67;
    public static final int ATTR_231=25;
    public static final int ATTR_232=18;
    public static final int ATTR_233=12;
    public static final int ATTR_234=0;
    public static final int ATTR_235=6;
    public static final int ATTR_236=14;
    public static final int ATTR_237=68;
    public static final int ATTR_238=26;
    public static final int ATTR_239=19;
    public static final int ATTR_240=13;
    public static final int ATTR_241=0;
    public static final int ATTR_242=7;
    public static final int ATTR_243=15;
    public static final int ATTR_244=69;
    public static final int ATTR_245=20;
    public static final int ATTR_246=14;
    public static final int ATTR_247=1;
    public static final int ATTR_248=0;
    public static final int ATTR_249=8;
    public static final int ATTR_250=16;
    public static final int ATTR_251=70;
    public static final int ATTR_252=21;
    public static final int ATTR_253=15;
    public static final int ATTR_254=2;
    /**
     * 9 is one past the last slot of the nine-entry arrays and is the last slot of 10-entry arrays
     * such as STYLEABLE_53, STYLEABLE_93, STYLEABLE_115 and STYLEABLE_120.
     */
    public static final int ATTR_255=9;
    public static final int ATTR_256=17;
    public static final int ATTR_257=71;
    public static final int ATTR_258=22;
    public static final int ATTR_259=16;
    public static final int ATTR_260=3;
    public static final int ATTR_261=10;
    public static final int ATTR_262=18;
    public static final int ATTR_263=72;
    public static final int ATTR_264=23;
    public static final int ATTR_265=17;
    public static final int ATTR_266=4;
    public static final int ATTR_267=11;
    public static final int ATTR_268=19;
    /**
     * 73 is the largest value among these constants. It equals the last slot of STYLEABLE_132,
     * whose 74 entries span slots 0 to 73, and it also lies inside the 76-entry STYLEABLE_66.
     */
    public static final int ATTR_269=73;
    public static final int ATTR_270=0;
    public static final int ATTR_271=0;
    public static final int ATTR_272=24;
    public static final int ATTR_273=18;
    public static final int ATTR_274=5;
    public static final int ATTR_275=0;
    public static final int ATTR_276=12;
    public static final int ATTR_277=20;
    public static final int ATTR_278=1;
    public static final int ATTR_279=1;
    public static final int ATTR_280=25;
    public static final int ATTR_281=19;
    public static final int ATTR_282=6;
    public static final int ATTR_283=1;
    public static final int ATTR_284=13;
    public static final int ATTR_285=21;
    public static final int ATTR_286=0;
    public static final int ATTR_287=2;
    public static final int ATTR_288=2;
    public static final int ATTR_289=26;
    public static final int ATTR_290=20;
    public static final int ATTR_291=7;
    public static final int ATTR_292=1;
    public static final int ATTR_293=2;
    public static final int ATTR_294=14;
    /**
     * 22 is the last slot of the 23-entry STYLEABLE_90.
     */
    public static final int ATTR_295=22;
    public static final int ATTR_296=1;
    public static final int ATTR_297=3;
    public static final int ATTR_298=3;
    public static final int ATTR_299=27;
    public static final int ATTR_300=21;
    public static final int ATTR_301=0;
    public static final int ATTR_302=8;
    public static final int ATTR_303=2;
    public static final int ATTR_304=3;
    public static final int ATTR_305=15;
    public static final int ATTR_306=23;
    public static final int ATTR_307=2;
    public static final int ATTR_308=4;
    public static final int ATTR_309=4;
    public static final int ATTR_310=28;
    public static final int ATTR_311=22;
    public static final int ATTR_312=1;
    public static final int ATTR_313=9;
    /**
     * 3 is the last slot of four-entry arrays such as STYLEABLE_10, STYLEABLE_12, STYLEABLE_15,
     * STYLEABLE_16, STYLEABLE_28, STYLEABLE_37, STYLEABLE_68 and STYLEABLE_75.
     */
    public static final int ATTR_314=3;
    public static final int ATTR_315=4;
    public static final int ATTR_316=16;
    public static final int ATTR_317=24;
    public static final int ATTR_318=5;
    public static final int ATTR_319=5;
    public static final int ATTR_320=29;
    public static final int ATTR_321=23;
    public static final int ATTR_322=2;
    public static final int ATTR_323=4;
    public static final int ATTR_324=5;
    public static final int ATTR_325=17;
    public static final int ATTR_326=25;
    public static final int ATTR_327=6;
    public static final int ATTR_328=6;
    public static final int ATTR_329=30;
    public static final int ATTR_330=3;
    public static final int ATTR_331=5;
    public static final int ATTR_332=6;
    public static final int ATTR_333=18;
    public static final int ATTR_334=26;
    /**
     * 7 is the last slot of eight-entry arrays such as STYLEABLE_7, STYLEABLE_45, STYLEABLE_60,
     * STYLEABLE_84, STYLEABLE_100, STYLEABLE_117 and STYLEABLE_135.
     */
    public static final int ATTR_335=7;
    public static final int ATTR_336=7;
    public static final int ATTR_337=31;
    public static final int ATTR_338=0;
    public static final int ATTR_339=4;
    public static final int ATTR_340=0;
    public static final int ATTR_341=6;
    public static final int ATTR_342=7;
    public static final int ATTR_343=19;
    public static final int ATTR_344=27;
    public static final int ATTR_345=8;
    public static final int ATTR_346=8;
    public static final int ATTR_347=32;
    public static final int ATTR_348=1;
    /**
     * 5 is the last slot of six-entry arrays such as STYLEABLE_5, STYLEABLE_8, STYLEABLE_72,
     * STYLEABLE_89, STYLEABLE_92, STYLEABLE_95 and STYLEABLE_123.
     */
    public static final int ATTR_349=5;
    public static final int ATTR_350=1;
    public static final int ATTR_351=7;
    public static final int ATTR_352=8;
    public static final int ATTR_353=20;
    public static final int ATTR_354=28;
    public static final int ATTR_355=9;
    public static final int ATTR_356=33;
    public static final int ATTR_357=6;
    public static final int ATTR_358=2;
    public static final int ATTR_359=8;
    public static final int ATTR_360=9;
    public static final int ATTR_361=21;
    public static final int ATTR_362=29;
    public static final int ATTR_363=10;
    public static final int ATTR_364=34;
    public static final int ATTR_365=3;
    public static final int ATTR_366=9;
    public static final int ATTR_367=22;
    public static final int ATTR_368=30;
    public static final int ATTR_369=0;
    public static final int ATTR_370=11;
    public static final int ATTR_371=35;
    public static final int ATTR_372=0;
    public static final int ATTR_373=4;
    public static final int ATTR_374=10;
    public static final int ATTR_375=23;
    public static final int ATTR_376=31;
    public static final int ATTR_377=1;
    public static final int ATTR_378=12;
    /**
     * 36 is one past the last slot of STYLEABLE_101, so it needs a longer set such as the 42-entry
     * STYLEABLE_29.
     */
    public static final int ATTR_379=36;
    public static final int ATTR_380=1;
    public static final int ATTR_381=6;
    public static final int ATTR_382=11;
    public static final int ATTR_383=2;
    public static final int ATTR_384=24;
    public static final int ATTR_385=32;
    public static final int ATTR_386=2;
    public static final int ATTR_387=13;
    public static final int ATTR_388=37;
    public static final int ATTR_389=2;
    public static final int ATTR_390=7;
    public static final int ATTR_391=12;
    public static final int ATTR_392=3;
    public static final int ATTR_393=25;
    public static final int ATTR_394=33;
    public static final int ATTR_395=14;
    public static final int ATTR_396=39;
    public static final int ATTR_397=3;
    public static final int ATTR_398=8;
    public static final int ATTR_399=13;
    public static final int ATTR_400=4;
    public static final int ATTR_401=26;
    /**
     * The last index constant; 34 fits inside the 36-entry STYLEABLE_101 but is past the end of
     * the 30-entry STYLEABLE_134.
     */
    public static final int ATTR_402=34;
    /**
     * Twenty-nine ids, so slots 0 to 28. Several ids recur in other sets at different slots:
     * 2130969220 is at slot 13 here but at slot 3 of STYLEABLE_5, and 2130968972 is at slot 3 here
     * but at slot 5 of STYLEABLE_134. A slot number is therefore meaningful only for the array it
     * was chosen against.
     */
    public static final int[] STYLEABLE_1={2130968665,2130968673,2130968674,2130968972,2130968973,2130968974,2130968975,2130968976,2130968977,2130969019,2130969040,2130969041,2130969084,2130969220,2130969228,2130969236,2130969237,2130969241,2130969260,2130969282,2130969421,2130969582,2130969641,2130969653,2130969654,2130969816,2130969820,2130969957,2130969971};
    /**
     * Holds a single id, so only slot 0 exists. The same value also opens STYLEABLE_43,
     * STYLEABLE_68 and STYLEABLE_101.
     */
    public static final int[] STYLEABLE_2={16842931};
    /**
     * Holds a single id, which also appears at slot 0 of STYLEABLE_27, slot 3 of STYLEABLE_132 and
     * slot 4 of STYLEABLE_135.
     */
    public static final int[] STYLEABLE_3={16843071};
    /**
     * Has length 0, so a loop over it runs no times and any indexed read, even of slot 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] STYLEABLE_4={};
    /**
     * Six ids, slots 0 to 5. Every one except 2130968887 also occurs in STYLEABLE_1, but at higher
     * slots there.
     */
    public static final int[] STYLEABLE_5={2130968665,2130968673,2130968887,2130969220,2130969820,2130969971};
    public static final int[] STYLEABLE_6={2130969112,2130969266};
    /**
     * Eight ids listed in ascending numeric order, starting with the single smaller value
     * 16842994.
     */
    public static final int[] STYLEABLE_7={16842994,2130968744,2130968747,2130969410,2130969411,2130969578,2130969746,2130969764};
    /**
     * Holds the same six values in the same order as STYLEABLE_123, but each initializer creates
     * its own array. As a result STYLEABLE_8 == STYLEABLE_123 is false, while Arrays.equals on the
     * two returns true.
     */
    public static final int[] STYLEABLE_8={16843036,16843156,16843157,16843158,16843532,16843533};
    /**
     * Two ids; 16843161 is at slot 1 here but at slot 0 of STYLEABLE_10 and STYLEABLE_124.
     */
    public static final int[] STYLEABLE_9={16842960,16843161};
    public static final int[] STYLEABLE_10={16843161,16843849,16843850,16843851};
    /**
     * Nine ids; 2130969084 sits at slot 3 here, while the single-entry STYLEABLE_46 holds it at
     * slot 0.
     */
    public static final int[] STYLEABLE_11={16842964,16843919,16844096,2130969084,2130969113,2130969399,2130969400,2130969401,2130969804};
    public static final int[] STYLEABLE_12={2130969795,2130969796,2130969800,2130969801};
    public static final int[] STYLEABLE_13={2130969394,2130969395,2130969396};
    /**
     * Also empty, but it is a separate array object from STYLEABLE_4, so the two are unequal under
     * == even though both have length 0.
     */
    public static final int[] STYLEABLE_14={};
    public static final int[] STYLEABLE_15={16843033,2130969784,2130969954,2130969955};
    public static final int[] STYLEABLE_16={16843074,2130969946,2130969947,2130969948};
    public static final int[] STYLEABLE_17={16842804,16843117,16843118,16843119,16843120,16843666,16843667};
    /**
     * 22 ids, slots 0 to 21. Its first value, 16842804, also starts STYLEABLE_17, STYLEABLE_29,
     * STYLEABLE_86, STYLEABLE_113, STYLEABLE_114, STYLEABLE_133 and STYLEABLE_135.
     */
    public static final int[] STYLEABLE_18={16842804,2130968651,2130968652,2130968653,2130968654,2130968655,2130969062,2130969063,2130969064,2130969065,2130969067,2130969068,2130969069,2130969070,2130969088,2130969148,2130969184,2130969193,2130969311,2130969403,2130969863,2130969918};
    /**
     * Holds well over a hundred ids, so every index constant above, whose values top out at 73,
     * lies inside it.
     */
    public static final int[] STYLEABLE_19={16842839,16842926,2130968578,2130968579,2130968580,2130968581,2130968582,2130968583,2130968584,2130968585,2130968586,2130968587,2130968588,2130968589,2130968590,2130968592,2130968593,2130968594,2130968595,2130968596,2130968597,2130968598,2130968599,2130968600,2130968601,2130968602,2130968603,2130968604,2130968605,2130968606,2130968607,2130968608,2130968609,2130968610,2130968615,2130968625,2130968626,2130968627,2130968628,2130968649,2130968716,2130968736,2130968737,2130968738,2130968739,2130968740,2130968749,2130968750,2130968834,2130968845,2130968900,2130968901,2130968902,2130968904,2130968905,2130968906,2130968907,2130968932,2130968934,2130968956,2130968987,2130969037,2130969038,2130969039,2130969043,2130969048,2130969075,2130969078,2130969081,2130969082,2130969083,2130969236,2130969254,2130969406,2130969407,2130969408,2130969409,2130969412,2130969413,2130969414,2130969415,2130969416,2130969417,2130969418,2130969419,2130969420,2130969611,2130969612,2130969613,2130969640,2130969642,2130969666,2130969668,2130969669,2130969670,2130969718,2130969719,2130969720,2130969721,2130969775,2130969776,2130969828,2130969886,2130969888,2130969889,2130969890,2130969892,2130969893,2130969894,2130969895,2130969906,2130969907,2130969974,2130969975,2130969977,2130969978,2130970035,2130970049,2130970050,2130970051,2130970052,2130970053,2130970054,2130970055,2130970056,2130970057,2130970058};
    /**
     * 27 ids, slots 0 to 26, opening with a run of close values from 2130968677 to 2130968693.
     */
    public static final int[] STYLEABLE_20={2130968647,2130968666,2130968677,2130968678,2130968679,2130968680,2130968681,2130968683,2130968684,2130968685,2130968686,2130968687,2130968688,2130968689,2130968690,2130968691,2130968692,2130968693,2130969238,2130969239,2130969310,2130969496,2130969500,2130969588,2130969590,2130970032,2130970033};
    public static final int[] STYLEABLE_21={16843065,2130969225,2130969261,2130969509,2130969739,2130969741,2130969987,2130969990,2130969995};
    /**
     * Seventeen ids, slots 0 to 16.
     */
    public static final int[] STYLEABLE_22={2130968624,2130968675,2130969084,2130969131,2130969132,2130969133,2130969134,2130969135,2130969136,2130969137,2130969229,2130969505,2130969581,2130969602,2130969604,2130969605,2130969680};
    public static final int[] STYLEABLE_23={16843072,2130968962,2130969276,2130969726,2130969734};
    /**
     * 24 ids. It shares seven ids with STYLEABLE_60 at different slots; for example, 2130969609 is
     * at slot 20 here and at slot 7 there.
     */
    public static final int[] STYLEABLE_24={16843039,16843040,16843840,2130968675,2130968702,2130968703,2130968704,2130968705,2130968706,2130968708,2130968709,2130968710,2130968711,2130969200,2130969443,2130969444,2130969445,2130969602,2130969604,2130969605,2130969609,2130969726,2130969734,2130969738};
    public static final int[] STYLEABLE_25={2130968629};
    public static final int[] STYLEABLE_26={2130969664,2130969737};
    /**
     * Thirteen ids. It begins with the one value of STYLEABLE_3 and ends with five ids that
     * STYLEABLE_116 also holds at other slots.
     */
    public static final int[] STYLEABLE_27={16843071,16843072,2130968811,2130968812,2130968813,2130968815,2130968816,2130968817,2130968978,2130968979,2130968981,2130968982,2130968984};
    public static final int[] STYLEABLE_28={16843016,2130968831,2130968832,2130968833};
    /**
     * 42 ids, slots 0 to 41. The pair 2130969726 and 2130969734, which makes up all of
     * STYLEABLE_83, sits here at slots 37 and 38.
     */
    public static final int[] STYLEABLE_29={16842804,16842901,16842904,16842923,16843039,16843087,16843237,2130968837,2130968838,2130968842,2130968843,2130968846,2130968847,2130968848,2130968850,2130968851,2130968852,2130968853,2130968854,2130968855,2130968856,2130968861,2130968862,2130968863,2130968865,2130968880,2130968881,2130968882,2130968883,2130968884,2130968885,2130968886,2130969101,2130969226,2130969242,2130969246,2130969686,2130969726,2130969734,2130969743,2130969908,2130969923};
    public static final int[] STYLEABLE_30={2130968836,2130968857,2130968858,2130968859,2130969723,2130969765,2130969766};
    public static final int[] STYLEABLE_31={2130969262,2130969264,2130969265};
    public static final int[] STYLEABLE_32={2130968876,2130968879};
    public static final int[] STYLEABLE_33={2130968877,2130969474,2130969724};
    /**
     * Twenty-four ids, slots 0 to 23.
     */
    public static final int[] STYLEABLE_34={2130968891,2130968892,2130968893,2130968985,2130969115,2130969116,2130969117,2130969118,2130969119,2130969120,2130969121,2130969122,2130969130,2130969195,2130969499,2130969707,2130969709,2130969805,2130969957,2130969959,2130969960,2130969967,2130969970,2130969973};
    public static final int[] STYLEABLE_35={2130969321,2130969322};
    public static final int[] STYLEABLE_36={16843173,16843551,16844359,2130968630,2130969306};
    public static final int[] STYLEABLE_37={16843015,2130968741,2130968751,2130968752};
    /**
     * Long set that shares much of its content with STYLEABLE_39 and STYLEABLE_41, but not slot
     * for slot. For example, 16843551 is at slot 13 here but at slot 15 in STYLEABLE_41, because
     * that set inserts 16843189 and 16843190 ahead of it.
     */
    public static final int[] STYLEABLE_38={16842948,16842960,16842972,16842996,16842997,16842999,16843000,16843001,16843002,16843039,16843040,16843071,16843072,16843551,16843552,16843553,16843554,16843555,16843556,16843557,16843558,16843559,16843560,16843701,16843702,16843770,16843840,2130968633,2130968636,2130968697,2130968698,2130968699,2130968830,2130968967,2130968968,2130969061,2130969164,2130969165,2130969166,2130969167,2130969168,2130969169,2130969170,2130969171,2130969172,2130969173,2130969174,2130969175,2130969176,2130969178,2130969179,2130969180,2130969181,2130969182,2130969216,2130969323,2130969324,2130969325,2130969326,2130969327,2130969328,2130969329,2130969330,2130969331,2130969332,2130969333,2130969334,2130969335,2130969336,2130969337,2130969338,2130969339,2130969340,2130969341,2130969342,2130969343,2130969344,2130969345,2130969346,2130969347,2130969348,2130969349,2130969350,2130969351,2130969352,2130969353,2130969354,2130969355,2130969356,2130969357,2130969358,2130969359,2130969360,2130969361,2130969362,2130969363,2130969364,2130969365,2130969366,2130969367,2130969368,2130969373,2130969374,2130969375,2130969376,2130969377,2130969378,2130969379,2130969380,2130969381,2130969385,2130969398,2130969559,2130969560,2130969619,2130969628,2130969638,2130969659,2130969660,2130969661,2130969998,2130970000,2130970002,2130970040};
    /**
     * Opens with the same 16842948 as STYLEABLE_38 and STYLEABLE_41 but follows it with 16842965
     * rather than 16842960, so from slot 1 on its layout differs from both.
     */
    public static final int[] STYLEABLE_39={16842948,16842965,16842966,16842967,16842968,16842969,16842972,16842996,16842997,16842998,16842999,16843000,16843001,16843002,16843039,16843040,16843071,16843072,16843699,16843700,16843701,16843702,16843840,16844091,16844092,2130968697,2130968698,2130968699,2130968830,2130968869,2130968870,2130968871,2130968872,2130968873,2130968964,2130968967,2130968968,2130969164,2130969165,2130969166,2130969167,2130969168,2130969169,2130969170,2130969171,2130969172,2130969173,2130969174,2130969175,2130969176,2130969178,2130969179,2130969180,2130969181,2130969182,2130969216,2130969314,2130969323,2130969324,2130969325,2130969326,2130969327,2130969328,2130969329,2130969330,2130969331,2130969332,2130969333,2130969334,2130969335,2130969336,2130969337,2130969338,2130969339,2130969340,2130969341,2130969342,2130969343,2130969344,2130969345,2130969346,2130969347,2130969348,2130969349,2130969350,2130969351,2130969352,2130969353,2130969354,2130969355,2130969356,2130969357,2130969358,2130969359,2130969360,2130969361,2130969362,2130969363,2130969364,2130969365,2130969366,2130969367,2130969368,2130969373,2130969374,2130969375,2130969376,2130969377,2130969378,2130969379,2130969380,2130969381,2130969385,2130969393,2130969398};
    public static final int[] STYLEABLE_40={2130968970,2130969634};
    /**
     * Leaves out 2130969341 and 2130969364, which STYLEABLE_38 holds, so the ids after those
     * points also sit at different slots than in that set.
     */
    public static final int[] STYLEABLE_41={16842948,16842960,16842972,16842996,16842997,16842999,16843000,16843001,16843002,16843039,16843040,16843071,16843072,16843189,16843190,16843551,16843552,16843553,16843554,16843555,16843556,16843557,16843558,16843559,16843560,16843701,16843702,16843770,16843840,2130968633,2130968636,2130968697,2130968698,2130968699,2130968830,2130968963,2130968967,2130968968,2130969036,2130969061,2130969164,2130969165,2130969166,2130969167,2130969168,2130969169,2130969170,2130969171,2130969172,2130969173,2130969174,2130969175,2130969176,2130969178,2130969179,2130969180,2130969181,2130969182,2130969216,2130969323,2130969324,2130969325,2130969326,2130969327,2130969328,2130969329,2130969330,2130969331,2130969332,2130969333,2130969334,2130969335,2130969336,2130969337,2130969338,2130969339,2130969340,2130969342,2130969343,2130969344,2130969345,2130969346,2130969347,2130969348,2130969349,2130969350,2130969351,2130969352,2130969353,2130969354,2130969355,2130969356,2130969357,2130969358,2130969359,2130969360,2130969361,2130969362,2130969363,2130969365,2130969366,2130969367,2130969368,2130969373,2130969374,2130969375,2130969376,2130969377,2130969378,2130969379,2130969380,2130969381,2130969385,2130969398,2130969559,2130969560,2130969619,2130969628,2130969638,2130969661,2130970000,2130970002};
    public static final int[] STYLEABLE_42={2130969305,2130969803};
    public static final int[] STYLEABLE_43={16842931,2130969317,2130969318,2130969320,2130969369,2130969383,2130969384};
    public static final int[] STYLEABLE_44={2130968646,2130969013,2130969014,2130969015,2130969016,2130969017,2130969018,2130969020,2130969021,2130969022,2130969507};
    public static final int[] STYLEABLE_45={2130968642,2130968643,2130968694,2130968899,2130969066,2130969199,2130969774,2130969929};
    /**
     * Single id that recurs at slot 12 of STYLEABLE_1 and at slot 3 of STYLEABLE_11.
     */
    public static final int[] STYLEABLE_46={2130969084};
    public static final int[] STYLEABLE_47={2130968890,2130969084,2130969123,2130969124,2130969226,2130969743,2130969756};
    /**
     * Two ids; STYLEABLE_50 holds only the first of them, so slot 1 exists here but not there.
     */
    public static final int[] STYLEABLE_48={2130968700,2130968701};
    /**
     * Seventeen ids; the pair 2130969726 and 2130969734 sits at slots 13 and 14 here.
     */
    public static final int[] STYLEABLE_49={16842766,2130968675,2130968676,2130968715,2130969084,2130969101,2130969138,2130969139,2130969226,2130969240,2130969498,2130969649,2130969686,2130969726,2130969734,2130969743,2130970026};
    public static final int[] STYLEABLE_50={2130968700};
    public static final int[] STYLEABLE_51={2130969293,2130969404};
    public static final int[] STYLEABLE_52={2130969185,2130969186,2130969187,2130969188,2130969189,2130969190,2130969191};
    public static final int[] STYLEABLE_53={16844082,16844083,16844095,16844143,16844144,2130969183,2130969192,2130969193,2130969194,2130970007};
    public static final int[] STYLEABLE_54={16843017,16843264,2130969197};
    public static final int[] STYLEABLE_55={16842755,16842960,16842961};
    /**
     * Holds STYLEABLE_55 without its middle value, so 16842961 moves from slot 2 there to slot 1
     * here.
     */
    public static final int[] STYLEABLE_56={16842755,16842961};
    public static final int[] STYLEABLE_57={16843165,16843166,16843169,16843170,16843171,16843172,16843265,16843275,16844048,16844049,16844050,16844051};
    public static final int[] STYLEABLE_58={16843173,16844052};
    public static final int[] STYLEABLE_59={2130968632,2130968712,2130968734,2130968986,2130969008,2130969255,2130969256,2130969257,2130969258,2130969599,2130969688,2130969694,2130969704,2130970042};
    /**
     * Eight ids, slots 0 to 7.
     */
    public static final int[] STYLEABLE_60={2130969443,2130969444,2130969445,2130969602,2130969604,2130969605,2130969607,2130969609};
    public static final int[] STYLEABLE_61={16843551,16843552,16843553,16843554,16843555,16843556,16843557,16843558,16843559,16843560,16843770,16843840,2130969012,2130969198,2130969559,2130969561,2130969998,2130970000,2130970002};
    /**
     * 21 ids. Its first sixteen match STYLEABLE_64 exactly, but after that the two differ by one
     * value: slot 16 holds 2130970044 here and 2130970043 there.
     */
    public static final int[] STYLEABLE_62={16843551,16843554,16843555,16843556,16843557,16843558,16843559,16843560,16843770,16843840,2130969012,2130969198,2130969559,2130969561,2130970000,2130970002,2130970044,2130970045,2130970046,2130970047,2130970048};
    public static final int[] STYLEABLE_63={2130969012,2130969061,2130969198,2130969303,2130969561,2130969619,2130969622,2130969623,2130969624,2130969625,2130969767,2130970000};
    public static final int[] STYLEABLE_64={16843551,16843554,16843555,16843556,16843557,16843558,16843559,16843560,16843770,16843840,2130969012,2130969198,2130969559,2130969561,2130970000,2130970002,2130970043,2130970044,2130970045,2130970046,2130970047};
    public static final int[] STYLEABLE_65={2130969198,2130969561,2130969562,2130969563,2130969591,2130969593,2130969594,2130970004,2130970005,2130970006,2130970037,2130970038,2130970039};
    /**
     * 76 ids, slots 0 to 75, so it covers every index constant value above.
     */
    public static final int[] STYLEABLE_66={16842948,16842996,16842997,16842999,16843000,16843001,16843002,16843701,16843702,2130968697,2130968698,2130968699,2130968830,2130968967,2130968968,2130969216,2130969323,2130969324,2130969325,2130969326,2130969327,2130969328,2130969329,2130969330,2130969331,2130969332,2130969333,2130969334,2130969335,2130969336,2130969337,2130969338,2130969339,2130969340,2130969341,2130969342,2130969343,2130969344,2130969345,2130969346,2130969347,2130969348,2130969349,2130969350,2130969351,2130969352,2130969353,2130969354,2130969355,2130969356,2130969358,2130969359,2130969360,2130969361,2130969362,2130969363,2130969364,2130969365,2130969366,2130969367,2130969368,2130969373,2130969374,2130969375,2130969376,2130969377,2130969378,2130969379,2130969380,2130969381,2130969385,2130969398,2130969497,2130969502,2130969508,2130969512};
    public static final int[] STYLEABLE_67={16842927,16842948,16843046,16843047,16843048,2130969041,2130969046,2130969503,2130969742};
    public static final int[] STYLEABLE_68={16842931,16842996,16842997,16843137};
    public static final int[] STYLEABLE_69={2130969259,2130969263};
    public static final int[] STYLEABLE_70={16843436,16843437};
    public static final int[] STYLEABLE_71={2130968668,2130968669,2130968670,2130968671,2130968675};
    public static final int[] STYLEABLE_72={2130969446,2130969447,2130969448,2130969449,2130969450,2130969451};
    public static final int[] STYLEABLE_73={16843296,16843916,2130969074,2130969760,2130969761,2130969762,2130969763};
    public static final int[] STYLEABLE_74={16842964,16843191,16843192,16843193,16843194,16843237,2130968675,2130968676,2130968996,2130969084,2130969241,2130969243,2130969244,2130969245,2130969247,2130969248,2130969686,2130969726,2130969734,2130969807,2130969808,2130969972};
    public static final int[] STYLEABLE_75={16842766,2130968835,2130969723,2130969766};
    public static final int[] STYLEABLE_76={16843277,2130968675,2130969024,2130969025,2130969026,2130969027,2130969587,2130969667,2130970059,2130970060,2130970061};
    public static final int[] STYLEABLE_77={16843191,16843192,16843193,16843194,2130969274,2130969286,2130969287,2130969294,2130969295,2130969300};
    public static final int[] STYLEABLE_78={16843237,2130968814,2130968837,2130968839,2130968840,2130968841,2130968842,2130969686,2130969726,2130969734,2130969797,2130969807,2130969808};
    /**
     * Eleven ids; its last, 2130970028, is at slot 10 here, slot 1 of STYLEABLE_82 and slot 0 of
     * STYLEABLE_127.
     */
    public static final int[] STYLEABLE_79={16843015,2130968741,2130968743,2130968745,2130968746,2130968751,2130968829,2130968844,2130969102,2130969109,2130970028};
    public static final int[] STYLEABLE_80={2130969798,2130969799};
    public static final int[] STYLEABLE_81={2130969042,2130969044,2130969045,2130969047,2130969312};
    public static final int[] STYLEABLE_82={2130968751,2130970028};
    /**
     * This pair also occurs inside many longer sets, for example at slots 37 and 38 of
     * STYLEABLE_29 and at slots 13 and 14 of STYLEABLE_49.
     */
    public static final int[] STYLEABLE_83={2130969726,2130969734};
    public static final int[] STYLEABLE_84={2130969932,2130969933,2130969934,2130969935,2130969936,2130969991,2130969992,2130969993};
    /**
     * Differs from STYLEABLE_86 only at slot 0; slots 1 and 2 hold the same two ids in both.
     */
    public static final int[] STYLEABLE_85={16843958,16844159,2130969403};
    public static final int[] STYLEABLE_86={16842804,16844159,2130969403};
    public static final int[] STYLEABLE_87={2130968675,2130968878,2130969304};
    public static final int[] STYLEABLE_88={2130969422,2130969424,2130969581,2130969817,2130969958};
    public static final int[] STYLEABLE_89={16842766,16842960,16843156,16843230,16843231,16843232};
    /**
     * Twenty-three ids, slots 0 to 22.
     */
    public static final int[] STYLEABLE_90={16842754,16842766,16842960,16843014,16843156,16843230,16843231,16843233,16843234,16843235,16843236,16843237,16843375,2130968591,2130968611,2130968613,2130968631,2130968971,2130969247,2130969248,2130969589,2130969740,2130969980};
    public static final int[] STYLEABLE_91={16842926,16843052,16843053,16843054,16843055,16843056,16843057,2130969647,2130969810};
    public static final int[] STYLEABLE_92={2130969513,2130969514,2130969515,2130969516,2130969517,2130969518};
    public static final int[] STYLEABLE_93={2130968633,2130968636,2130969061,2130969558,2130969560,2130969619,2130969659,2130969660,2130969661,2130970000};
    public static final int[] STYLEABLE_94={2130969592,2130969595};
    public static final int[] STYLEABLE_95={2130968640,2130969009,2130969314,2130969519,2130969559,2130969744};
    public static final int[] STYLEABLE_96={2130969028,2130969315};
    public static final int[] STYLEABLE_97={2130969860,2130969861,2130969862};
    public static final int[] STYLEABLE_98={16843093,16843097,16843173,2130969442,2130969726};
    /**
     * Sixteen ids, slots 0 to 15.
     */
    public static final int[] STYLEABLE_99={2130968614,2130968675,2130969084,2130969272,2130969273,2130969278,2130969279,2130969283,2130969284,2130969285,2130969297,2130969298,2130969299,2130969300,2130969309,2130969504};
    public static final int[] STYLEABLE_100={2130969219,2130969281,2130969506,2130969602,2130969607,2130969609,2130969726,2130969734};
    /**
     * 36 ids, slots 0 to 35.
     */
    public static final int[] STYLEABLE_101={16842931,16842964,16842973,16843039,2130968718,2130969044,2130969045,2130969072,2130969084,2130969219,2130969273,2130969275,2130969277,2130969278,2130969279,2130969280,2130969285,2130969286,2130969287,2130969288,2130969289,2130969290,2130969291,2130969292,2130969296,2130969298,2130969300,2130969301,2130969504,2130969726,2130969734,2130969811,2130969812,2130969813,2130969814,2130969981};
    public static final int[] STYLEABLE_102={2130968875,2130969859};
    /**
     * Nineteen ids, slots 0 to 18.
     */
    public static final int[] STYLEABLE_103={2130968648,2130969058,2130969059,2130969060,2130969402,2130969493,2130969501,2130969564,2130969585,2130969597,2130969687,2130969778,2130969779,2130969780,2130969781,2130969782,2130969982,2130969983,2130969984};
    public static final int[] STYLEABLE_104={16843126,16843465,2130969598};
    public static final int[] STYLEABLE_105={2130969794};
    public static final int[] STYLEABLE_106={16842972,16843551,2130969357,2130969559,2130970040};
    /**
     * Single id that also sits at slot 1 of STYLEABLE_33.
     */
    public static final int[] STYLEABLE_107={2130969474};
    public static final int[] STYLEABLE_108={2130969510,2130970031};
    public static final int[] STYLEABLE_109={2130969601,2130969608};
    public static final int[] STYLEABLE_110={16842948,16842987,16842993,2130969143,2130969144,2130969145,2130969146,2130969147,2130969316,2130969685,2130969773,2130969785};
    public static final int[] STYLEABLE_111={2130969267};
    public static final int[] STYLEABLE_112={2130968707};
    public static final int[] STYLEABLE_113={16842804,16843087,16843088,2130968675,2130969029,2130969031,2130969084,2130969196,2130969227,2130969581,2130969807,2130969808,2130969956};
    /**
     * 29 ids, slots 0 to 28, the same length as STYLEABLE_1 but with different contents.
     */
    public static final int[] STYLEABLE_114={16842804,16842970,16843039,16843087,16843088,16843296,16843364,2130968634,2130968635,2130968650,2130968664,2130968675,2130968880,2130968961,2130969030,2130969201,2130969219,2130969227,2130969249,2130969313,2130969662,2130969663,2130969715,2130969716,2130969717,2130969815,2130969824,2130970027,2130970041};
    public static final int[] STYLEABLE_115={2130968991,2130968992,2130968993,2130968994,2130968995,2130968997,2130968998,2130968999,2130969000,2130969001};
    /**
     * Eleven ids. It holds the five ids that close STYLEABLE_27 plus 2130968980 and 2130968983
     * between them, so none of the shared ids sit at matching slots.
     */
    public static final int[] STYLEABLE_116={2130968978,2130968979,2130968980,2130968981,2130968982,2130968983,2130968984,2130969726,2130969734,2130969807,2130969808};
    public static final int[] STYLEABLE_117={16843039,16843040,16843840,2130968675,2130968702,2130968990,2130969726,2130969734};
    /**
     * Twenty-five ids, slots 0 to 24.
     */
    public static final int[] STYLEABLE_118={16842766,16842788,16843078,16843486,16843487,2130969217,2130969218,2130969307,2130969308,2130969511,2130969930,2130969931,2130969937,2130969938,2130969939,2130969943,2130969944,2130969945,2130969949,2130969950,2130969951,2130969987,2130969988,2130969989,2130969994};
    public static final int[] STYLEABLE_119={2130969769,2130969770,2130969771};
    public static final int[] STYLEABLE_120={16843039,2130968612,2130968637,2130968672,2130968675,2130968676,2130969084,2130969494,2130969726,2130969734};
    public static final int[] STYLEABLE_121={16842930,16843126,16843131,16843362,2130969641};
    public static final int[] STYLEABLE_122={16842960,2130968969};
    public static final int[] STYLEABLE_123={16843036,16843156,16843157,16843158,16843532,16843533};
    public static final int[] STYLEABLE_124={16843161};
    public static final int[] STYLEABLE_125={2130969032};
    /**
     * Fourteen ids, slots 0 to 13.
     */
    public static final int[] STYLEABLE_126={16843044,16843045,16843074,2130969745,2130969777,2130969826,2130969827,2130969829,2130969940,2130969941,2130969942,2130969986,2130969996,2130969997};
    public static final int[] STYLEABLE_127={2130970028};
    public static final int[] STYLEABLE_128={16842754,16842994,16843087};
    /**
     * 27 ids covering 2130969830 to 2130969858 with two values skipped. Slot n holds 2130969830 +
     * n only up to slot 21 (2130969851); slot 22 already holds 2130969853.
     */
    public static final int[] STYLEABLE_129={2130969830,2130969831,2130969832,2130969833,2130969834,2130969835,2130969836,2130969837,2130969838,2130969839,2130969840,2130969841,2130969842,2130969843,2130969844,2130969845,2130969846,2130969847,2130969848,2130969849,2130969850,2130969851,2130969853,2130969854,2130969856,2130969857,2130969858};
    public static final int[] STYLEABLE_130={16842901,16842902,16842903,16842904,16842906,16842907,16843105,16843106,16843107,16843108,16843692,16844165,2130969184,2130969193,2130969863,2130969918};
    public static final int[] STYLEABLE_131={2130969913};
    /**
     * 74 ids, slots 0 to 73; its last slot equals the largest index constant value.
     */
    public static final int[] STYLEABLE_132={16842766,16842906,16843039,16843071,16843088,16843095,16843098,2130968723,2130968724,2130968725,2130968726,2130968727,2130968728,2130968729,2130968730,2130968731,2130968732,2130968733,2130969002,2130969003,2130969004,2130969005,2130969006,2130969007,2130969010,2130969011,2130969091,2130969092,2130969093,2130969094,2130969095,2130969096,2130969097,2130969098,2130969103,2130969104,2130969105,2130969106,2130969107,2130969108,2130969110,2130969111,2130969114,2130969221,2130969222,2130969223,2130969224,2130969232,2130969233,2130969234,2130969235,2130969614,2130969615,2130969616,2130969617,2130969618,2130969631,2130969632,2130969633,2130969644,2130969645,2130969646,2130969726,2130969734,2130969787,2130969788,2130969789,2130969790,2130969791,2130969792,2130969793,2130969821,2130969822,2130969823};
    public static final int[] STYLEABLE_133={16842804,2130969099,2130969100};
    /**
     * 30 ids, slots 0 to 29. It holds 2130968972 to 2130968977 at slots 5 to 10, while STYLEABLE_1
     * holds the same run at slots 3 to 8.
     */
    public static final int[] STYLEABLE_134={16842927,16843072,2130968742,2130968888,2130968889,2130968972,2130968973,2130968974,2130968975,2130968976,2130968977,2130969421,2130969423,2130969495,2130969504,2130969579,2130969580,2130969641,2130969816,2130969818,2130969819,2130969957,2130969961,2130969962,2130969963,2130969964,2130969965,2130969966,2130969968,2130969969};
    public static final int[] STYLEABLE_135={16842804,16842904,16842965,16842998,16843071,16843072,16843087,2130968675};
    /**
     * Twelve ids, slots 0 to 11.
     */
    public static final int[] STYLEABLE_136={16843552,16843553,16843554,16843555,16843556,16843557,16843558,16843559,16843560,16843770,16843840,2130969998};
    public static final int[] STYLEABLE_137={16842960,2130968656,2130968965,2130968966,2130969079,2130969315,2130969556,2130969619,2130969786,2130969999,2130970001};
    public static final int[] STYLEABLE_138={2130968969,2130969676,2130969677,2130969678,2130969679};
    /**
     * Five ids, slots 0 to 4.
     */
    public static final int[] STYLEABLE_139={16842752,16842970,2130969603,2130969606,2130969928};
    public static final int[] STYLEABLE_140={16842964,2130968675,2130968676};
    public static final int[] STYLEABLE_141={16842948};
    /**
     * Three ids, slots 0 to 2; the index constants valued 0, 1 or 2 are the only ones that fit it.
     */
    public static final int[] STYLEABLE_142={16842960,16842994,16842995};

}
