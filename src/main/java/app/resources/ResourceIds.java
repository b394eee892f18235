/*
 * Holds two kinds of static data and no behaviour: 401 int constants, ID_1 to ID_401, whose values
 * are small zero-based positions, and 143 int arrays, ATTRS_1 to ATTRS_143, each listing attribute
 * ids in a fixed order. A position constant only means something when it is applied to the array
 * whose layout it describes, so a lookup first picks an ATTRS array and then reads slot ID_n of
 * anything laid out in that array's order. No field ties a constant to its array, so whoever uses
 * them has to keep that pairing. The class has no methods and no non-final fields, and the JVM
 * runs its static initializer the first time one of the arrays is read.
 */
package app.resources;

// Styleable attribute indices and attribute id arrays.
public abstract class ResourceIds {
    /**
     * Each ID_n is a public static final int set from a literal, so it is a compile-time constant
     * that the compiler copies into every class that reads it; after a value changes here, those
     * classes must be recompiled or they keep the old number. The values are zero-based, so 15
     * selects the sixteenth entry of whatever ordered id list it is applied to.
     */
    public static final int ID_1 = 15;
    /**
     * A value of 36 needs an array of at least 37 entries; ATTRS_1, with 29, is too short for it,
     * and reading slot 36 there would throw ArrayIndexOutOfBoundsException.
     */
    public static final int ID_2 = 36;
    public static final int ID_3 = 16;
    /**
     * Same value as ID_1 and ID_6. Equal values pick the same slot, which is the same attribute
     * only when the constants are applied to the same array, so these three names can point at
     * three different attributes without clashing.
     */
    public static final int ID_4 = 15;
    public static final int ID_5 = 10;
    public static final int ID_6 = 15;
    /**
     * Position 5 is the last valid slot of the six-entry arrays ATTRS_5 and ATTRS_8, and it is
     * already out of range for the five-entry ATTRS_23.
     */
    public static final int ID_7 = 5;
    public static final int ID_8 = 35;
    public static final int ID_9 = 16;
    /**
     * The values do not follow declaration order: ID_9 is 16, this one jumps to 37 and ID_11 drops
     * back to 16. The numbering in the names therefore says nothing about slot order, and
     * neighbouring constants need not index the same array.
     */
    public static final int ID_10 = 37;
    public static final int ID_11 = 16;
    public static final int ID_12 = 16;
    public static final int ID_13 = 6;
    /**
     * Zero is the first slot and is valid for any non-empty array; against ATTRS_4 or ATTRS_14,
     * which have no entries, even this index is out of range.
     */
    public static final int ID_14 = 0;
    /**
     * One strand of values climbs by one across scattered constants: 36 here, 37 at ID_22, 38 at
     * ID_28, 39 at ID_35, and so on up to 61 at ID_183.
     */
    public static final int ID_15 = 36;
    public static final int ID_16 = 17;
    public static final int ID_17 = 39;
    public static final int ID_18 = 0;
    public static final int ID_19 = 19;
    public static final int ID_20 = 17;
    public static final int ID_21 = 1;
    public static final int ID_22 = 37;
    public static final int ID_23 = 18;
    public static final int ID_24 = 40;
    public static final int ID_25 = 20;
    public static final int ID_26 = 18;
    public static final int ID_27 = 2;
    public static final int ID_28 = 38;
    public static final int ID_29 = 19;
    public static final int ID_30 = 41;
    public static final int ID_31 = 21;
    public static final int ID_32 = 0;
    public static final int ID_33 = 19;
    public static final int ID_34 = 3;
    public static final int ID_35 = 39;
    public static final int ID_36 = 20;
    public static final int ID_37 = 1;
    public static final int ID_38 = 20;
    public static final int ID_39 = 0;
    public static final int ID_40 = 4;
    public static final int ID_41 = 40;
    public static final int ID_42 = 0;
    public static final int ID_43 = 21;
    public static final int ID_44 = 0;
    public static final int ID_45 = 21;
    public static final int ID_46 = 1;
    public static final int ID_47 = 5;
    public static final int ID_48 = 41;
    public static final int ID_49 = 1;
    public static final int ID_50 = 23;
    public static final int ID_51 = 0;
    public static final int ID_52 = 1;
    public static final int ID_53 = 0;
    public static final int ID_54 = 22;
    public static final int ID_55 = 2;
    public static final int ID_56 = 6;
    public static final int ID_57 = 42;
    public static final int ID_58 = 2;
    public static final int ID_59 = 0;
    public static final int ID_60 = 1;
    public static final int ID_61 = 2;
    public static final int ID_62 = 1;
    public static final int ID_63 = 23;
    public static final int ID_64 = 3;
    public static final int ID_65 = 7;
    public static final int ID_66 = 43;
    public static final int ID_67 = 3;
    public static final int ID_68 = 1;
    public static final int ID_69 = 2;
    public static final int ID_70 = 3;
    public static final int ID_71 = 24;
    public static final int ID_72 = 4;
    public static final int ID_73 = 8;
    public static final int ID_74 = 44;
    public static final int ID_75 = 4;
    public static final int ID_76 = 25;
    public static final int ID_77 = 5;
    public static final int ID_78 = 9;
    public static final int ID_79 = 45;
    public static final int ID_80 = 5;
    public static final int ID_81 = 3;
    public static final int ID_82 = 0;
    public static final int ID_83 = 1;
    public static final int ID_84 = 0;
    public static final int ID_85 = 26;
    public static final int ID_86 = 6;
    public static final int ID_87 = 10;
    public static final int ID_88 = 46;
    public static final int ID_89 = 6;
    public static final int ID_90 = 1;
    public static final int ID_91 = 2;
    public static final int ID_92 = 1;
    public static final int ID_93 = 27;
    public static final int ID_94 = 7;
    public static final int ID_95 = 12;
    public static final int ID_96 = 47;
    public static final int ID_97 = 7;
    public static final int ID_98 = 0;
    public static final int ID_99 = 2;
    public static final int ID_100 = 3;
    public static final int ID_101 = 2;
    public static final int ID_102 = 28;
    public static final int ID_103 = 8;
    public static final int ID_104 = 14;
    public static final int ID_105 = 48;
    public static final int ID_106 = 8;
    public static final int ID_107 = 4;
    public static final int ID_108 = 31;
    public static final int ID_109 = 9;
    public static final int ID_110 = 49;
    public static final int ID_111 = 9;
    public static final int ID_112 = 5;
    public static final int ID_113 = 0;
    public static final int ID_114 = 32;
    public static final int ID_115 = 0;
    public static final int ID_116 = 50;
    public static final int ID_117 = 10;
    public static final int ID_118 = 0;
    public static final int ID_119 = 7;
    public static final int ID_120 = 1;
    public static final int ID_121 = 33;
    public static final int ID_122 = 51;
    public static final int ID_123 = 11;
    public static final int ID_124 = 1;
    public static final int ID_125 = 8;
    public static final int ID_126 = 2;
    public static final int ID_127 = 34;
    public static final int ID_128 = 0;
    public static final int ID_129 = 52;
    public static final int ID_130 = 12;
    public static final int ID_131 = 2;
    public static final int ID_132 = 9;
    public static final int ID_133 = 35;
    public static final int ID_134 = 1;
    public static final int ID_135 = 53;
    public static final int ID_136 = 13;
    public static final int ID_137 = 3;
    public static final int ID_138 = 10;
    public static final int ID_139 = 2;
    public static final int ID_140 = 54;
    public static final int ID_141 = 14;
    public static final int ID_142 = 4;
    public static final int ID_143 = 0;
    public static final int ID_144 = 3;
    public static final int ID_145 = 55;
    public static final int ID_146 = 15;
    public static final int ID_147 = 5;
    public static final int ID_148 = 0;
    public static final int ID_149 = 1;
    public static final int ID_150 = 4;
    public static final int ID_151 = 56;
    public static final int ID_152 = 16;
    public static final int ID_153 = 6;
    public static final int ID_154 = 1;
    public static final int ID_155 = 2;
    public static final int ID_156 = 0;
    public static final int ID_157 = 5;
    public static final int ID_158 = 57;
    public static final int ID_159 = 17;
    public static final int ID_160 = 7;
    public static final int ID_161 = 2;
    public static final int ID_162 = 3;
    public static final int ID_163 = 6;
    public static final int ID_164 = 58;
    public static final int ID_165 = 18;
    public static final int ID_166 = 8;
    public static final int ID_167 = 3;
    public static final int ID_168 = 4;
    public static final int ID_169 = 7;
    public static final int ID_170 = 59;
    public static final int ID_171 = 19;
    public static final int ID_172 = 9;
    public static final int ID_173 = 4;
    public static final int ID_174 = 0;
    public static final int ID_175 = 0;
    public static final int ID_176 = 8;
    public static final int ID_177 = 60;
    public static final int ID_178 = 20;
    public static final int ID_179 = 10;
    public static final int ID_180 = 5;
    public static final int ID_181 = 1;
    public static final int ID_182 = 9;
    public static final int ID_183 = 61;
    public static final int ID_184 = 21;
    public static final int ID_185 = 11;
    public static final int ID_186 = 6;
    public static final int ID_187 = 2;
    public static final int ID_188 = 10;
    /**
     * The strand that reached 61 at ID_183 resumes here at 64. No constant in the class has the
     * value 62 or 63, so when a constant is added, check the target array's length rather than
     * assuming the strand has no gaps.
     */
    public static final int ID_189 = 64;
    public static final int ID_190 = 22;
    public static final int ID_191 = 12;
    public static final int ID_192 = 0;
    public static final int ID_193 = 7;
    public static final int ID_194 = 3;
    public static final int ID_195 = 11;
    public static final int ID_196 = 65;
    public static final int ID_197 = 23;
    public static final int ID_198 = 13;
    public static final int ID_199 = 2;
    public static final int ID_200 = 0;
    public static final int ID_201 = 8;
    public static final int ID_202 = 0;
    public static final int ID_203 = 4;
    public static final int ID_204 = 12;
    public static final int ID_205 = 66;
    public static final int ID_206 = 24;
    public static final int ID_207 = 14;
    public static final int ID_208 = 3;
    public static final int ID_209 = 1;
    public static final int ID_210 = 9;
    public static final int ID_211 = 5;
    public static final int ID_212 = 13;
    public static final int ID_213 = 67;
    public static final int ID_214 = 25;
    public static final int ID_215 = 15;
    public static final int ID_216 = 4;
    public static final int ID_217 = 2;
    public static final int ID_218 = 0;
    public static final int ID_219 = 6;
    public static final int ID_220 = 14;
    public static final int ID_221 = 68;
    public static final int ID_222 = 26;
    public static final int ID_223 = 16;
    public static final int ID_224 = 5;
    public static final int ID_225 = 3;
    public static final int ID_226 = 0;
    public static final int ID_227 = 7;
    public static final int ID_228 = 15;
    public static final int ID_229 = 69;
    public static final int ID_230 = 17;
    public static final int ID_231 = 6;
    public static final int ID_232 = 4;
    public static final int ID_233 = 1;
    public static final int ID_234 = 0;
    public static final int ID_235 = 8;
    public static final int ID_236 = 16;
    public static final int ID_237 = 70;
    public static final int ID_238 = 18;
    public static final int ID_239 = 5;
    public static final int ID_240 = 2;
    public static final int ID_241 = 9;
    public static final int ID_242 = 17;
    public static final int ID_243 = 71;
    public static final int ID_244 = 19;
    public static final int ID_245 = 0;
    public static final int ID_246 = 6;
    public static final int ID_247 = 3;
    public static final int ID_248 = 10;
    public static final int ID_249 = 18;
    public static final int ID_250 = 72;
    public static final int ID_251 = 20;
    public static final int ID_252 = 1;
    public static final int ID_253 = 4;
    public static final int ID_254 = 11;
    public static final int ID_255 = 19;
    /**
     * The largest value of any constant here, so the array it is applied to must hold at least 74
     * entries. ATTRS_133 has exactly 74, so 73 is its last slot. ATTRS_19 is longer, while most
     * arrays in the class are far shorter and would throw on slot 73.
     */
    public static final int ID_256 = 73;
    /**
     * From this constant to ID_401, no value goes above 35, which occurs once, at ID_394. An array
     * indexed only by this group therefore needs at most 36 entries for every one of these reads
     * to stay in range.
     */
    public static final int ID_257 = 0;
    public static final int ID_258 = 0;
    public static final int ID_259 = 21;
    public static final int ID_260 = 0;
    public static final int ID_261 = 5;
    public static final int ID_262 = 0;
    public static final int ID_263 = 12;
    public static final int ID_264 = 20;
    public static final int ID_265 = 1;
    public static final int ID_266 = 1;
    public static final int ID_267 = 22;
    public static final int ID_268 = 0;
    public static final int ID_269 = 1;
    public static final int ID_270 = 6;
    public static final int ID_271 = 1;
    public static final int ID_272 = 1;
    public static final int ID_273 = 13;
    public static final int ID_274 = 21;
    public static final int ID_275 = 0;
    public static final int ID_276 = 2;
    public static final int ID_277 = 2;
    public static final int ID_278 = 23;
    public static final int ID_279 = 1;
    public static final int ID_280 = 2;
    public static final int ID_281 = 7;
    public static final int ID_282 = 2;
    public static final int ID_283 = 2;
    public static final int ID_284 = 14;
    public static final int ID_285 = 22;
    public static final int ID_286 = 1;
    public static final int ID_287 = 3;
    public static final int ID_288 = 3;
    public static final int ID_289 = 24;
    public static final int ID_290 = 2;
    public static final int ID_291 = 3;
    public static final int ID_292 = 11;
    public static final int ID_293 = 3;
    public static final int ID_294 = 3;
    public static final int ID_295 = 15;
    public static final int ID_296 = 23;
    public static final int ID_297 = 2;
    public static final int ID_298 = 4;
    public static final int ID_299 = 4;
    public static final int ID_300 = 25;
    public static final int ID_301 = 3;
    public static final int ID_302 = 4;
    public static final int ID_303 = 12;
    public static final int ID_304 = 4;
    public static final int ID_305 = 4;
    public static final int ID_306 = 16;
    public static final int ID_307 = 24;
    public static final int ID_308 = 5;
    public static final int ID_309 = 5;
    public static final int ID_310 = 26;
    public static final int ID_311 = 4;
    public static final int ID_312 = 5;
    public static final int ID_313 = 5;
    public static final int ID_314 = 5;
    public static final int ID_315 = 17;
    public static final int ID_316 = 25;
    public static final int ID_317 = 6;
    public static final int ID_318 = 6;
    public static final int ID_319 = 27;
    public static final int ID_320 = 5;
    public static final int ID_321 = 6;
    public static final int ID_322 = 0;
    public static final int ID_323 = 6;
    public static final int ID_324 = 6;
    public static final int ID_325 = 18;
    public static final int ID_326 = 26;
    public static final int ID_327 = 7;
    public static final int ID_328 = 7;
    public static final int ID_329 = 28;
    public static final int ID_330 = 6;
    public static final int ID_331 = 7;
    public static final int ID_332 = 1;
    public static final int ID_333 = 7;
    public static final int ID_334 = 7;
    public static final int ID_335 = 19;
    public static final int ID_336 = 27;
    public static final int ID_337 = 8;
    public static final int ID_338 = 8;
    public static final int ID_339 = 29;
    public static final int ID_340 = 7;
    public static final int ID_341 = 8;
    public static final int ID_342 = 2;
    public static final int ID_343 = 8;
    public static final int ID_344 = 8;
    public static final int ID_345 = 20;
    public static final int ID_346 = 28;
    public static final int ID_347 = 9;
    public static final int ID_348 = 30;
    public static final int ID_349 = 8;
    public static final int ID_350 = 9;
    public static final int ID_351 = 3;
    public static final int ID_352 = 9;
    public static final int ID_353 = 9;
    public static final int ID_354 = 21;
    public static final int ID_355 = 29;
    public static final int ID_356 = 10;
    public static final int ID_357 = 31;
    public static final int ID_358 = 9;
    public static final int ID_359 = 10;
    public static final int ID_360 = 4;
    public static final int ID_361 = 10;
    public static final int ID_362 = 22;
    public static final int ID_363 = 30;
    public static final int ID_364 = 0;
    public static final int ID_365 = 11;
    public static final int ID_366 = 32;
    public static final int ID_367 = 10;
    public static final int ID_368 = 11;
    public static final int ID_369 = 6;
    public static final int ID_370 = 11;
    public static final int ID_371 = 23;
    public static final int ID_372 = 31;
    public static final int ID_373 = 1;
    public static final int ID_374 = 12;
    public static final int ID_375 = 33;
    public static final int ID_376 = 11;
    public static final int ID_377 = 12;
    public static final int ID_378 = 7;
    public static final int ID_379 = 12;
    public static final int ID_380 = 2;
    public static final int ID_381 = 24;
    public static final int ID_382 = 32;
    public static final int ID_383 = 2;
    public static final int ID_384 = 13;
    public static final int ID_385 = 34;
    public static final int ID_386 = 12;
    public static final int ID_387 = 13;
    public static final int ID_388 = 8;
    public static final int ID_389 = 13;
    public static final int ID_390 = 3;
    public static final int ID_391 = 25;
    public static final int ID_392 = 33;
    public static final int ID_393 = 14;
    public static final int ID_394 = 35;
    public static final int ID_395 = 15;
    public static final int ID_396 = 14;
    public static final int ID_397 = 9;
    public static final int ID_398 = 14;
    public static final int ID_399 = 4;
    public static final int ID_400 = 26;
    /**
     * The last position constant. Like all the others it carries no array name, so its 34 is valid
     * only against an array of 35 or more entries, such as ATTRS_19 or ATTRS_39, and not against
     * the 29-entry ATTRS_1.
     */
    public static final int ID_401 = 34;
    /**
     * Each ATTRS array is a public static final reference to an int array built in the static
     * initializer. final fixes the reference, not the elements, so every position constant aimed
     * at an array relies on that array keeping its length and order. This one has 29 entries, so
     * positions 0 to 28 are valid: slot 12 holds 2130903474 and slot 28 holds 2130904278.
     */
    public static final int[] ATTRS_1 = {2130903115, 2130903122, 2130903123, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376, 2130903377, 2130903418, 2130903438, 2130903439, 2130903474, 2130903597, 2130903605, 2130903611, 2130903612, 2130903616, 2130903635, 2130903658, 2130903799, 2130903943, 2130903993, 2130904000, 2130904001, 2130904124, 2130904128, 2130904264, 2130904278};
    /**
     * This array has a single entry, so only position 0 is valid. The same id opens ATTRS_44,
     * ATTRS_69 and ATTRS_102, where it also sits at position 0, so index 0 reads it from any of
     * the four.
     */
    public static final int[] ATTRS_2 = {16842931};
    /**
     * The same id is at position 0 of ATTRS_27 but at position 11 of ATTRS_39 and ATTRS_42. An
     * index is bound to one array's layout: applying 0 to ATTRS_39 would give 16842948 instead.
     */
    public static final int[] ATTRS_3 = {16843071};
    /**
     * This array is empty. Its length is 0, so no position constant is valid against it, and a
     * loop over it runs zero times. ATTRS_14 is empty too, but each initializer creates its own
     * array object, so comparing the two with == gives false.
     */
    public static final int[] ATTRS_4 = {};
    /**
     * Five of these six ids also appear in ATTRS_1, but not all at the same positions. 2130903597
     * is slot 3 here and slot 13 there, and 2130904278 is slot 5 here and slot 28 there. Only the
     * first two entries, at slots 0 and 1, line up between the arrays, so an index taken from one
     * layout cannot be reused on the other.
     */
    public static final int[] ATTRS_5 = {2130903115, 2130903122, 2130903287, 2130903597, 2130904128, 2130904278};
    public static final int[] ATTRS_6 = {2130903502, 2130903642};
    public static final int[] ATTRS_7 = {16842994, 2130903190, 2130903193, 2130903787, 2130903788, 2130903939, 2130904068, 2130904076};
    public static final int[] ATTRS_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 is at position 1 here, at position 0 of ATTRS_10, and at position 0 of the
     * single-entry ATTRS_125.
     */
    public static final int[] ATTRS_9 = {16842960, 16843161};
    public static final int[] ATTRS_10 = {16843161, 16843849, 16843850, 16843851};
    public static final int[] ATTRS_11 = {16842964, 16843919, 16844096, 2130903474, 2130903503, 2130903776, 2130903777, 2130903778, 2130904114};
    public static final int[] ATTRS_12 = {2130904105, 2130904106, 2130904110, 2130904111};
    public static final int[] ATTRS_13 = {2130903771, 2130903772, 2130903773};
    public static final int[] ATTRS_14 = {};
    public static final int[] ATTRS_15 = {16843033, 2130904094, 2130904261, 2130904262};
    public static final int[] ATTRS_16 = {16843074, 2130904255, 2130904256, 2130904257};
    public static final int[] ATTRS_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] ATTRS_18 = {16842804, 2130903108, 2130903109, 2130903110, 2130903111, 2130903112, 2130903454, 2130903455, 2130903456, 2130903457, 2130903459, 2130903460, 2130903461, 2130903462, 2130903478, 2130903535, 2130903573, 2130903582, 2130903687, 2130903780, 2130904170, 2130904225};
    /**
     * The first two ids are the only ones below 2130903042, and the rest rise steadily, so the
     * whole list is in ascending order. It holds well over 74 entries, so every constant value in
     * the class, up to the 73 of ID_256, is a position inside it. Being in range does not show
     * that a constant was meant for this array.
     */
    public static final int[] ATTRS_19 = {16842839, 16842926, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903053, 2130903054, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074, 2130903079, 2130903081, 2130903082, 2130903083, 2130903084, 2130903106, 2130903163, 2130903182, 2130903183, 2130903184, 2130903185, 2130903186, 2130903195, 2130903196, 2130903234, 2130903245, 2130903300, 2130903301, 2130903302, 2130903304, 2130903305, 2130903306, 2130903307, 2130903332, 2130903334, 2130903356, 2130903387, 2130903435, 2130903436, 2130903437, 2130903444, 2130903449, 2130903467, 2130903468, 2130903471, 2130903472, 2130903473, 2130903611, 2130903629, 2130903783, 2130903784, 2130903785, 2130903786, 2130903789, 2130903790, 2130903791, 2130903792, 2130903793, 2130903794, 2130903795, 2130903796, 2130903797, 2130903970, 2130903971, 2130903972, 2130903992, 2130903994, 2130904008, 2130904010, 2130904011, 2130904012, 2130904037, 2130904038, 2130904039, 2130904040, 2130904086, 2130904087, 2130904135, 2130904193, 2130904195, 2130904196, 2130904197, 2130904199, 2130904200, 2130904201, 2130904202, 2130904213, 2130904214, 2130904281, 2130904282, 2130904285, 2130904286, 2130904333, 2130904347, 2130904348, 2130904349, 2130904350, 2130904351, 2130904352, 2130904353, 2130904354, 2130904355, 2130904356};
    public static final int[] ATTRS_20 = {2130903104, 2130903116, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130, 2130903132, 2130903133, 2130903134, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903613, 2130903614, 2130903686, 2130903867, 2130903872, 2130903949, 2130903951, 2130904331, 2130904332};
    public static final int[] ATTRS_21 = {16843065, 2130903602, 2130903636, 2130903641, 2130903883, 2130904057, 2130904059, 2130904294, 2130904297, 2130904304};
    public static final int[] ATTRS_22 = {2130903080, 2130903124, 2130903474, 2130903521, 2130903522, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903606, 2130903877, 2130903942, 2130903962, 2130903964, 2130903965, 2130904022};
    public static final int[] ATTRS_23 = {16843072, 2130903362, 2130903652, 2130904044, 2130904052};
    public static final int[] ATTRS_24 = {16843039, 16843040, 16843840, 2130903124, 2130903149, 2130903150, 2130903151, 2130903152, 2130903153, 2130903155, 2130903156, 2130903157, 2130903158, 2130903591, 2130903807, 2130903808, 2130903809, 2130903962, 2130903964, 2130903965, 2130903969, 2130904044, 2130904052, 2130904056};
    public static final int[] ATTRS_25 = {2130903087};
    public static final int[] ATTRS_26 = {2130904007, 2130904055};
    public static final int[] ATTRS_27 = {16843071, 16843072, 2130903210, 2130903211, 2130903212, 2130903214, 2130903215, 2130903216, 2130903378, 2130903379, 2130903381, 2130903382, 2130903384};
    /**
     * These eleven ids are consecutive, so here the position equals the id minus 2130903218:
     * 2130903223 is slot 5. That shortcut holds only for runs with no gaps; ATTRS_116 and
     * ATTRS_130 skip ids, and the subtraction fails there.
     */
    public static final int[] ATTRS_28 = {2130903218, 2130903219, 2130903220, 2130903221, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226, 2130903227, 2130903228};
    public static final int[] ATTRS_29 = {16843016, 2130903231, 2130903232, 2130903233};
    public static final int[] ATTRS_30 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903237, 2130903238, 2130903242, 2130903243, 2130903246, 2130903247, 2130903248, 2130903250, 2130903251, 2130903252, 2130903253, 2130903254, 2130903255, 2130903256, 2130903261, 2130903262, 2130903263, 2130903265, 2130903280, 2130903281, 2130903282, 2130903283, 2130903284, 2130903285, 2130903286, 2130903490, 2130903603, 2130903617, 2130903621, 2130904024, 2130904044, 2130904052, 2130904065, 2130904215, 2130904230};
    public static final int[] ATTRS_31 = {2130903236, 2130903257, 2130903258, 2130903259, 2130904041, 2130904077, 2130904078};
    public static final int[] ATTRS_32 = {2130903637, 2130903639, 2130903640};
    public static final int[] ATTRS_33 = {2130903276, 2130903279};
    public static final int[] ATTRS_34 = {2130903277, 2130903845, 2130904042};
    public static final int[] ATTRS_35 = {2130903291, 2130903292, 2130903293, 2130903385, 2130903505, 2130903506, 2130903507, 2130903508, 2130903509, 2130903510, 2130903511, 2130903512, 2130903520, 2130903584, 2130903871, 2130904031, 2130904033, 2130904115, 2130904264, 2130904266, 2130904267, 2130904274, 2130904277, 2130904280};
    public static final int[] ATTRS_36 = {2130903701, 2130903702};
    public static final int[] ATTRS_37 = {16843173, 16843551, 16844359, 2130903088, 2130903682};
    public static final int[] ATTRS_38 = {16843015, 2130903187, 2130903197, 2130903198};
    /**
     * Shares its first thirteen ids with ATTRS_42, so positions 0 to 12 mean the same in both.
     * ATTRS_42 then inserts 16843189 and 16843190, which moves 16843551 from slot 13 here to slot
     * 15 there. Any constant reused between the two arrays has to be checked id by id, not by
     * position.
     */
    public static final int[] ATTRS_39 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903092, 2130903095, 2130903144, 2130903145, 2130903146, 2130903230, 2130903367, 2130903368, 2130903453, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903593, 2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903750, 2130903751, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903764, 2130903775, 2130903933, 2130903934, 2130903978, 2130903985, 2130903990, 2130904002, 2130904003, 2130904004, 2130904307, 2130904309, 2130904311, 2130904338};
    /**
     * Like ATTRS_39, this array begins with 16842948, but its second entry is 16842965 where
     * ATTRS_39 has 16842960, so the two layouts already differ at slot 1.
     */
    public static final int[] ATTRS_40 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130903144, 2130903145, 2130903146, 2130903230, 2130903269, 2130903270, 2130903271, 2130903272, 2130903273, 2130903364, 2130903367, 2130903368, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903593, 2130903694, 2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903750, 2130903751, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903764, 2130903769, 2130903775};
    public static final int[] ATTRS_41 = {2130903370, 2130903989};
    /**
     * Besides the two ids inserted near the start, this array lacks 2130903721 and 2130903744,
     * which ATTRS_39 holds. The offset between matching ids in the two arrays changes again at
     * each of those points.
     */
    public static final int[] ATTRS_42 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130903092, 2130903095, 2130903144, 2130903145, 2130903146, 2130903230, 2130903363, 2130903367, 2130903368, 2130903434, 2130903453, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565, 2130903567, 2130903568, 2130903569, 2130903570, 2130903571, 2130903593, 2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903737, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903745, 2130903746, 2130903747, 2130903748, 2130903750, 2130903751, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903764, 2130903775, 2130903933, 2130903934, 2130903978, 2130903985, 2130903990, 2130904004, 2130904309, 2130904311};
    public static final int[] ATTRS_43 = {2130903681, 2130904113};
    public static final int[] ATTRS_44 = {16842931, 2130903698, 2130903699, 2130903700, 2130903749, 2130903762, 2130903763};
    public static final int[] ATTRS_45 = {2130903103, 2130903412, 2130903413, 2130903414, 2130903415, 2130903416, 2130903417, 2130903419, 2130903420, 2130903421, 2130903881};
    public static final int[] ATTRS_46 = {2130903101, 2130903102, 2130903143, 2130903299, 2130903458, 2130903590, 2130904085, 2130904236};
    /**
     * Its only id, 2130903474, also appears at slot 12 of ATTRS_1, slot 3 of ATTRS_11, slot 1 of
     * ATTRS_48 and slot 4 of ATTRS_50. A shared id does not mean a shared position.
     */
    public static final int[] ATTRS_47 = {2130903474};
    public static final int[] ATTRS_48 = {2130903290, 2130903474, 2130903513, 2130903514, 2130903603, 2130904065, 2130904069};
    public static final int[] ATTRS_49 = {2130903147, 2130903148};
    public static final int[] ATTRS_50 = {16842766, 2130903124, 2130903125, 2130903162, 2130903474, 2130903490, 2130903528, 2130903529, 2130903603, 2130903615, 2130903869, 2130903999, 2130904024, 2130904044, 2130904052, 2130904065, 2130904326};
    /**
     * This array is a one-entry prefix of ATTRS_49. Index 0 reads 2130903147 from either array,
     * while index 1 is valid only for ATTRS_49.
     */
    public static final int[] ATTRS_51 = {2130903147};
    public static final int[] ATTRS_52 = {2130903669, 2130903781};
    public static final int[] ATTRS_53 = {2130903574, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903580};
    public static final int[] ATTRS_54 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903572, 2130903581, 2130903582, 2130903583, 2130904316};
    public static final int[] ATTRS_55 = {16843017, 16843264, 2130903586};
    public static final int[] ATTRS_56 = {16842755, 16842960, 16842961};
    /**
     * Matches ATTRS_56 with 16842960 taken out. 16842755 stays at slot 0, but 16842961 moves from
     * slot 2 there to slot 1 here.
     */
    public static final int[] ATTRS_57 = {16842755, 16842961};
    public static final int[] ATTRS_58 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_59 = {16843173, 16844052};
    public static final int[] ATTRS_60 = {2130903090, 2130903159, 2130903181, 2130903386, 2130903407, 2130903630, 2130903631, 2130903632, 2130903633, 2130903960, 2130904026, 2130904027, 2130904028, 2130904340};
    public static final int[] ATTRS_61 = {2130903807, 2130903808, 2130903809, 2130903962, 2130903964, 2130903965, 2130903967, 2130903969};
    /**
     * Nineteen entries. Compared with ATTRS_63, this array has the extra ids 16843552 and 16843553
     * at slots 1 and 2, so up to 2130903935 each shared id sits two places later here: 16843840 is
     * slot 11 here and slot 9 there. After 2130904307, which ATTRS_63 lacks, the gap grows to
     * three, and 2130904309 is slot 17 here but slot 14 there.
     */
    public static final int[] ATTRS_62 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903411, 2130903589, 2130903933, 2130903935, 2130904307, 2130904309, 2130904311};
    public static final int[] ATTRS_63 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903411, 2130903589, 2130903933, 2130903935, 2130904309, 2130904311, 2130904342, 2130904343, 2130904344, 2130904345, 2130904346};
    public static final int[] ATTRS_64 = {2130903411, 2130903453, 2130903589, 2130903679, 2130903935, 2130903978, 2130903980, 2130903981, 2130903982, 2130903983, 2130904079, 2130904309};
    /**
     * This array and ATTRS_63 both hold 21 entries and agree on slots 0 to 15. Here the tail
     * starts with 2130904341 and stops at 2130904345, while ATTRS_63 runs from 2130904342 to
     * 2130904346. So 2130904342 is slot 17 here but slot 16 in ATTRS_63.
     */
    public static final int[] ATTRS_65 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130903411, 2130903589, 2130903933, 2130903935, 2130904309, 2130904311, 2130904341, 2130904342, 2130904343, 2130904344, 2130904345};
    public static final int[] ATTRS_66 = {2130903589, 2130903935, 2130903936, 2130903937, 2130903952, 2130903954, 2130903955, 2130904313, 2130904314, 2130904315, 2130904335, 2130904336, 2130904337};
    public static final int[] ATTRS_67 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130903144, 2130903145, 2130903146, 2130903230, 2130903367, 2130903368, 2130903593, 2130903703, 2130903704, 2130903705, 2130903706, 2130903707, 2130903708, 2130903709, 2130903710, 2130903711, 2130903712, 2130903713, 2130903714, 2130903715, 2130903716, 2130903717, 2130903718, 2130903719, 2130903720, 2130903721, 2130903722, 2130903723, 2130903724, 2130903725, 2130903726, 2130903727, 2130903728, 2130903729, 2130903730, 2130903731, 2130903732, 2130903733, 2130903734, 2130903735, 2130903736, 2130903738, 2130903739, 2130903740, 2130903741, 2130903742, 2130903743, 2130903744, 2130903745, 2130903746, 2130903747, 2130903748, 2130903750, 2130903751, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903764, 2130903775, 2130903868, 2130903874, 2130903882, 2130903886};
    public static final int[] ATTRS_68 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130903439, 2130903447, 2130903875, 2130904063};
    public static final int[] ATTRS_69 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTRS_70 = {2130903634, 2130903638, 2130904303};
    public static final int[] ATTRS_71 = {16843436, 16843437};
    public static final int[] ATTRS_72 = {2130903117, 2130903118, 2130903119, 2130903120, 2130903124};
    public static final int[] ATTRS_73 = {2130903817, 2130903818, 2130903819, 2130903820, 2130903821, 2130903822};
    public static final int[] ATTRS_74 = {16843296, 16843916, 2130903466, 2130904072, 2130904073, 2130904074, 2130904075};
    public static final int[] ATTRS_75 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903124, 2130903125, 2130903395, 2130903474, 2130903616, 2130903618, 2130903619, 2130903620, 2130903622, 2130903623, 2130904024, 2130904044, 2130904052, 2130904116, 2130904117, 2130904279};
    public static final int[] ATTRS_76 = {16842766, 2130903235, 2130904041, 2130904078};
    public static final int[] ATTRS_77 = {16843277, 2130903124, 2130903423, 2130903424, 2130903425, 2130903426, 2130903948, 2130904009, 2130904358, 2130904359, 2130904360};
    public static final int[] ATTRS_78 = {16843191, 16843192, 16843193, 16843194, 2130903650, 2130903662, 2130903663, 2130903670, 2130903671, 2130903676};
    public static final int[] ATTRS_79 = {16843237, 2130903213, 2130903237, 2130903239, 2130903240, 2130903241, 2130903242, 2130904024, 2130904044, 2130904052, 2130904107, 2130904116, 2130904117};
    public static final int[] ATTRS_80 = {16843015, 2130903187, 2130903189, 2130903191, 2130903192, 2130903197, 2130903229, 2130903244, 2130903492, 2130903499, 2130904328};
    public static final int[] ATTRS_81 = {2130904108, 2130904109};
    public static final int[] ATTRS_82 = {2130903440, 2130903445, 2130903446, 2130903448, 2130903688};
    /**
     * 2130904328 is slot 1 here, slot 0 of ATTRS_128, and slot 10, the last, of the eleven-entry
     * ATTRS_80. 2130903197 is slot 0 here, slot 5 of ATTRS_80 and slot 2 of ATTRS_38.
     */
    public static final int[] ATTRS_83 = {2130903197, 2130904328};
    /**
     * These two ids appear together, in this order, in many arrays, but not at a fixed position:
     * they are slots 0 and 1 here and slots 3 and 4 of ATTRS_23.
     */
    public static final int[] ATTRS_84 = {2130904044, 2130904052};
    public static final int[] ATTRS_85 = {2130904240, 2130904241, 2130904242, 2130904243, 2130904298, 2130904299, 2130904300};
    public static final int[] ATTRS_86 = {16843958, 16844159, 2130903780};
    /**
     * Differs from ATTRS_86 only at slot 0, which holds 16842804 here and 16843958 there.
     * Positions 1 and 2 read the same ids from both arrays.
     */
    public static final int[] ATTRS_87 = {16842804, 16844159, 2130903780};
    public static final int[] ATTRS_88 = {2130903124, 2130903278, 2130903680};
    public static final int[] ATTRS_89 = {2130903800, 2130903802, 2130903942, 2130904125, 2130904265};
    public static final int[] ATTRS_90 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ATTRS_91 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903055, 2130903075, 2130903077, 2130903089, 2130903371, 2130903622, 2130903623, 2130903950, 2130904058, 2130904288};
    public static final int[] ATTRS_92 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903998, 2130904118};
    public static final int[] ATTRS_93 = {2130903887, 2130903888, 2130903889, 2130903890, 2130903891, 2130903892};
    public static final int[] ATTRS_94 = {2130903092, 2130903095, 2130903453, 2130903932, 2130903934, 2130903978, 2130904002, 2130904003, 2130904004, 2130904309};
    public static final int[] ATTRS_95 = {2130903953, 2130903956};
    public static final int[] ATTRS_96 = {2130903099, 2130903408, 2130903694, 2130903893, 2130903933, 2130904066};
    public static final int[] ATTRS_97 = {2130903427, 2130903695};
    public static final int[] ATTRS_98 = {2130904167, 2130904168, 2130904169};
    public static final int[] ATTRS_99 = {16843093, 16843097, 16843173, 2130903806, 2130904044};
    public static final int[] ATTRS_100 = {2130903078, 2130903124, 2130903474, 2130903648, 2130903649, 2130903654, 2130903655, 2130903659, 2130903660, 2130903661, 2130903673, 2130903674, 2130903675, 2130903676, 2130903685, 2130903876};
    public static final int[] ATTRS_101 = {2130903596, 2130903657, 2130903878, 2130903962, 2130903967, 2130903969, 2130904044, 2130904052};
    public static final int[] ATTRS_102 = {16842931, 16842964, 16842973, 16843039, 2130903165, 2130903445, 2130903446, 2130903464, 2130903474, 2130903596, 2130903649, 2130903651, 2130903653, 2130903654, 2130903655, 2130903656, 2130903661, 2130903662, 2130903663, 2130903664, 2130903665, 2130903666, 2130903667, 2130903668, 2130903672, 2130903674, 2130903676, 2130903677, 2130903876, 2130904044, 2130904052, 2130904119, 2130904120, 2130904121, 2130904122, 2130904289};
    public static final int[] ATTRS_103 = {2130903275, 2130904166};
    public static final int[] ATTRS_104 = {2130903105, 2130903450, 2130903451, 2130903452, 2130903779, 2130903864, 2130903873, 2130903938, 2130903946, 2130903958, 2130904025, 2130904089, 2130904090, 2130904091, 2130904092, 2130904093, 2130904290, 2130904291, 2130904292};
    public static final int[] ATTRS_105 = {16843126, 16843465, 2130903959};
    public static final int[] ATTRS_106 = {2130904104};
    public static final int[] ATTRS_107 = {16842972, 16843551, 2130903737, 2130903933, 2130904338};
    public static final int[] ATTRS_108 = {2130903845};
    public static final int[] ATTRS_109 = {2130903884, 2130904330};
    public static final int[] ATTRS_110 = {2130903961, 2130903968};
    public static final int[] ATTRS_111 = {16842948, 16842987, 16842993, 2130903530, 2130903531, 2130903532, 2130903533, 2130903534, 2130903696, 2130904023, 2130904084, 2130904095};
    public static final int[] ATTRS_112 = {2130903643};
    public static final int[] ATTRS_113 = {2130903154};
    public static final int[] ATTRS_114 = {16842804, 16843087, 16843088, 2130903124, 2130903428, 2130903430, 2130903474, 2130903585, 2130903604, 2130903942, 2130904116, 2130904117, 2130904263};
    public static final int[] ATTRS_115 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130903093, 2130903094, 2130903107, 2130903114, 2130903124, 2130903280, 2130903361, 2130903429, 2130903592, 2130903596, 2130903604, 2130903624, 2130903693, 2130904005, 2130904006, 2130904034, 2130904035, 2130904036, 2130904123, 2130904132, 2130904327, 2130904339};
    /**
     * Ten ids with one gap, since 2130903395 is absent. Ids before the gap sit at the id minus
     * 2130903390. From 2130903396 on, each sits one slot lower than that, so 2130903396 is slot 5
     * rather than 6.
     */
    public static final int[] ATTRS_116 = {2130903390, 2130903391, 2130903392, 2130903393, 2130903394, 2130903396, 2130903397, 2130903398, 2130903399, 2130903400};
    public static final int[] ATTRS_117 = {2130903378, 2130903379, 2130903380, 2130903381, 2130903382, 2130903383, 2130903384, 2130904044, 2130904052, 2130904116, 2130904117};
    public static final int[] ATTRS_118 = {16843039, 16843040, 16843840, 2130903124, 2130903149, 2130903389, 2130904044, 2130904052};
    public static final int[] ATTRS_119 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130903594, 2130903595, 2130903683, 2130903684, 2130903885, 2130904237, 2130904238, 2130904239, 2130904244, 2130904245, 2130904246, 2130904250, 2130904251, 2130904252, 2130904253, 2130904254, 2130904258, 2130904259, 2130904260, 2130904294, 2130904295, 2130904296, 2130904301, 2130904302, 2130904303};
    public static final int[] ATTRS_120 = {2130904081, 2130904082, 2130904083};
    public static final int[] ATTRS_121 = {16843039, 2130903076, 2130903096, 2130903121, 2130903124, 2130903125, 2130903474, 2130903865, 2130904044, 2130904052};
    public static final int[] ATTRS_122 = {16842930, 16843126, 16843131, 16843362, 2130903993};
    public static final int[] ATTRS_123 = {16842960, 2130903369};
    /**
     * Holds the same six ids, in the same order, as ATTRS_8, so any valid position reads the same
     * id from either array. They are still two distinct array objects: Arrays.equals reports them
     * equal, while == does not.
     */
    public static final int[] ATTRS_124 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_125 = {16843161};
    public static final int[] ATTRS_126 = {2130903431};
    public static final int[] ATTRS_127 = {16843044, 16843045, 16843074, 2130904067, 2130904088, 2130904133, 2130904134, 2130904136, 2130904247, 2130904248, 2130904249, 2130904293, 2130904305, 2130904306};
    public static final int[] ATTRS_128 = {2130904328};
    public static final int[] ATTRS_129 = {16842754, 16842994, 16843087};
    /**
     * 27 entries running from 2130904137 to 2130904165, with 2130904159 and 2130904162 missing.
     * Slot 22 holds 2130904160 and slot 24 holds 2130904163, so a position cannot be found by
     * subtracting the first id.
     */
    public static final int[] ATTRS_130 = {2130904137, 2130904138, 2130904139, 2130904140, 2130904141, 2130904142, 2130904143, 2130904144, 2130904145, 2130904146, 2130904147, 2130904148, 2130904149, 2130904150, 2130904151, 2130904152, 2130904153, 2130904154, 2130904155, 2130904156, 2130904157, 2130904158, 2130904160, 2130904161, 2130904163, 2130904164, 2130904165};
    /**
     * Ends with 2130903573, 2130903582, 2130904170 and 2130904225, which ATTRS_18 also holds. Here
     * they are slots 12 to 15 of a 16-entry array.
     */
    public static final int[] ATTRS_131 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130903573, 2130903582, 2130904170, 2130904225};
    public static final int[] ATTRS_132 = {2130904220};
    /**
     * Exactly 74 entries, so its last valid position is 73, which is the largest value any
     * constant in the class holds.
     */
    public static final int[] ATTRS_133 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903170, 2130903171, 2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903401, 2130903402, 2130903403, 2130903404, 2130903405, 2130903406, 2130903409, 2130903410, 2130903480, 2130903481, 2130903482, 2130903483, 2130903484, 2130903485, 2130903486, 2130903487, 2130903493, 2130903494, 2130903495, 2130903496, 2130903497, 2130903498, 2130903500, 2130903501, 2130903504, 2130903598, 2130903599, 2130903600, 2130903601, 2130903607, 2130903608, 2130903609, 2130903610, 2130903973, 2130903974, 2130903975, 2130903976, 2130903977, 2130903986, 2130903987, 2130903988, 2130903995, 2130903996, 2130903997, 2130904044, 2130904052, 2130904097, 2130904098, 2130904099, 2130904100, 2130904101, 2130904102, 2130904103, 2130904129, 2130904130, 2130904131};
    public static final int[] ATTRS_134 = {16842804, 2130903488, 2130903489};
    /**
     * The run 2130903372 to 2130903377 sits at slots 5 to 10 here but at slots 3 to 8 of ATTRS_1,
     * because two extra ids come before it in this array.
     */
    public static final int[] ATTRS_135 = {16842927, 16843072, 2130903188, 2130903288, 2130903289, 2130903372, 2130903373, 2130903374, 2130903375, 2130903376, 2130903377, 2130903799, 2130903801, 2130903866, 2130903876, 2130903940, 2130903941, 2130903993, 2130904124, 2130904126, 2130904127, 2130904264, 2130904268, 2130904269, 2130904270, 2130904271, 2130904272, 2130904273, 2130904275, 2130904276};
    public static final int[] ATTRS_136 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903124, 2130904064};
    /**
     * Slots 0 to 10 here hold the same ids as slots 1 to 11 of ATTRS_62, one place earlier. The
     * last entry, 2130904307, is slot 11 here and slot 16 there.
     */
    public static final int[] ATTRS_137 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130904307};
    public static final int[] ATTRS_138 = {16842960, 2130903113, 2130903365, 2130903366, 2130903469, 2130903695, 2130903930, 2130903978, 2130904096, 2130904308, 2130904310};
    public static final int[] ATTRS_139 = {2130903369, 2130904018, 2130904019, 2130904020, 2130904021};
    public static final int[] ATTRS_140 = {16842752, 16842970, 2130903963, 2130903966, 2130904235};
    public static final int[] ATTRS_141 = {16842964, 2130903124, 2130903125};
    /**
     * A single entry, read only at position 0. The same id opens ATTRS_39, ATTRS_40, ATTRS_42 and
     * ATTRS_67, but it is slot 1 of ATTRS_68.
     */
    public static final int[] ATTRS_142 = {16842948};
    /**
     * The last array in the class. Its first id, 16842960, also opens ATTRS_9, ATTRS_123 and
     * ATTRS_138, and it is slot 1 of ATTRS_56. With three entries, only positions 0 to 2 are valid
     * here, so any constant of 3 or more would be out of range.
     */
    public static final int[] ATTRS_143 = {16842960, 16842994, 16842995};
}
