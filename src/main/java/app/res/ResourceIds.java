/*
 * Holds fixed integer tables. Each STYLEABLE_ array is an ordered set of attribute identifiers,
 * and each ID_ constant is a position to read from one such array, as in STYLEABLE_e[ID_I].
 * Nothing here pairs a constant with its array, so the caller must know the pairing. An index is
 * valid only below the length of the array it is used with. Every non-empty array lists its values
 * in rising order, and the same identifier often recurs in several arrays at different positions.
 * There are no methods; all members are static and assigned once when the class is initialised.
 */
package app.res;

/** Styleable attribute arrays and the attribute indices into them. */
public final class ResourceIds {
    /**
     * 29 entries, so indices 0 to 28 are valid and any larger index throws
     * ArrayIndexOutOfBoundsException. The six values 2130968975 to 2130968980 also appear in
     * STYLEABLE_u9, at indices 3 to 8 here and 5 to 10 there, so one constant cannot serve both
     * arrays.
     */
    public static final int[] STYLEABLE_a = {2130968666, 2130968675, 2130968676, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980,
            2130969026, 2130969056, 2130969057, 2130969092, 2130969423, 2130969432, 2130969440, 2130969441, 2130969445, 2130969464, 2130969487,
            2130969631, 2130969794, 2130969861, 2130969873, 2130969874, 2130970041, 2130970045, 2130970181, 2130970195};
    /**
     * A single entry, so only index 0 is in range. The same value, 16842931, also leads
     * STYLEABLE_h2, STYLEABLE_b3 and STYLEABLE_r5, which hold more entries after it.
     */
    public static final int[] STYLEABLE_b = {16842931};
    public static final int[] STYLEABLE_c = {16843071};
    /**
     * Empty: its length is 0, so every ID_ constant, even one equal to 0, throws
     * ArrayIndexOutOfBoundsException when used to index it, while a loop over it runs no
     * iterations.
     */
    public static final int[] STYLEABLE_d = {};
    /**
     * Order fixes position: 2130968875 sits at index 2 because exactly two smaller values, the
     * same two that open STYLEABLE_a, precede it. Inserting a new value below it would move it to
     * index 3, and every constant used to read this array at 2 or above would then have to grow by
     * one.
     */
    public static final int[] STYLEABLE_e = {2130968666, 2130968675, 2130968875, 2130969423, 2130970045, 2130970195};
    public static final int[] STYLEABLE_f = {2130969122, 2130969470};
    /**
     * 16842994 is at index 0 here but at index 1 in STYLEABLE_c7, so a position chosen for one
     * array does not carry over to another even when they share a value.
     */
    public static final int[] STYLEABLE_g = {16842994, 2130968754, 2130968757, 2130969619, 2130969620, 2130969789, 2130969970, 2130969988};
    /**
     * Holds the same six values in the same order as STYLEABLE_X6, so any index from 0 to 5 reads
     * the same identifier from either. They are still two separate array objects, and == between
     * them is false.
     */
    public static final int[] STYLEABLE_h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] STYLEABLE_i = {16842960, 16843161};
    /**
     * 16843161 is at index 0 here, at index 1 in STYLEABLE_i and is the only entry of
     * STYLEABLE_Y6.
     */
    public static final int[] STYLEABLE_j = {16843161, 16843849, 16843850, 16843851};
    /**
     * Rising order places the eight-digit values ahead of the ten-digit ones, here at indices 0 to
     * 2, so the ten-digit part starts at index 3 with 2130969092.
     */
    public static final int[] STYLEABLE_k = {16842964, 16843919, 16844096, 2130969092, 2130969123, 2130969608, 2130969609, 2130969610, 2130970031};
    public static final int[] STYLEABLE_u = {2130970022, 2130970023, 2130970027, 2130970028};
    public static final int[] STYLEABLE_v = {2130969603, 2130969604, 2130969605};
    /**
     * A second empty array. It is a distinct object from STYLEABLE_d, so the two compare unequal
     * with == although both hold nothing.
     */
    public static final int[] STYLEABLE_z = {};
    public static final int[] STYLEABLE_A = {16843033, 2130970010, 2130970178, 2130970179};
    /**
     * 16843074 is at index 0 here and at index 2 in STYLEABLE_a7.
     */
    public static final int[] STYLEABLE_B = {16843074, 2130970171, 2130970172, 2130970173};
    public static final int[] STYLEABLE_C = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * 22 entries, indices 0 to 21. 2130969204 and 2130969213 sit at indices 16 and 17 here but at
     * 12 and 13 in STYLEABLE_F7. The last two values, 2130970089 and 2130970144, end both arrays,
     * at 20 and 21 here and at 14 and 15 there.
     */
    public static final int[] STYLEABLE_D = {16842804, 2130968658, 2130968659, 2130968660, 2130968661, 2130968662, 2130969072, 2130969073, 2130969074, 2130969075, 2130969077,
            2130969078, 2130969079, 2130969080, 2130969096, 2130969166, 2130969204, 2130969213, 2130969517, 2130969612, 2130970089, 2130970144};
    /**
     * The longest table: 127 entries, valid indices 0 to 126. Every ID_ constant declared below is
     * at most 73, so none of them runs past the end of this array, though that alone does not make
     * any of them the right position for it.
     */
    public static final int[] STYLEABLE_E = {16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587,
            2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968617, 2130968625, 2130968626, 2130968627, 2130968628,
            2130968656, 2130968720, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968759, 2130968760, 2130968803, 2130968814, 2130968888, 2130968889, 2130968890,
            2130968892, 2130968893, 2130968894, 2130968895, 2130968920, 2130968922, 2130968944, 2130968990, 2130969053, 2130969054, 2130969055, 2130969062, 2130969067, 2130969085,
            2130969086, 2130969089, 2130969090, 2130969091, 2130969440, 2130969458, 2130969615, 2130969616, 2130969617, 2130969618, 2130969621, 2130969622, 2130969623, 2130969624,
            2130969625, 2130969626, 2130969627, 2130969628, 2130969629, 2130969823, 2130969824, 2130969825, 2130969860, 2130969862, 2130969881, 2130969883, 2130969884, 2130969885,
            2130969935, 2130969938, 2130969939, 2130969940, 2130969998, 2130969999, 2130970053, 2130970112, 2130970114, 2130970115, 2130970116, 2130970118, 2130970119, 2130970120,
            2130970121, 2130970132, 2130970133, 2130970199, 2130970200, 2130970203, 2130970204, 2130970270, 2130970284, 2130970285, 2130970286, 2130970287, 2130970288, 2130970289,
            2130970290, 2130970291, 2130970292, 2130970293};
    /**
     * 27 entries, indices 0 to 26. From index 2 the values climb in steps of one, but 2130968684
     * is absent. Indices 2 to 6 therefore hold 2130968677 plus the index, and indices 7 to 17 hold
     * 2130968678 plus the index; index 17 holds 2130968695.
     */
    public static final int[] STYLEABLE_F = {2130968654, 2130968667, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968685, 2130968686, 2130968687, 2130968688,
            2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130969442, 2130969443, 2130969516, 2130969699, 2130969704, 2130969801, 2130969803,
            2130970267, 2130970268};
    /**
     * Nine entries, indices 0 to 8. 16843065 is the only eight-digit value, so it stands at index
     * 0.
     */
    public static final int[] STYLEABLE_h0 = {16843065, 2130969428, 2130969465, 2130969733, 2130969960, 2130969962, 2130970213, 2130970216, 2130970221};
    /**
     * 17 entries. 2130969092 is at index 2, and the seven values 2130969143 to 2130969149 fill
     * indices 3 to 9 without a gap.
     */
    public static final int[] STYLEABLE_q0 = {2130968624, 2130968677, 2130969092, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969433,
            2130969726, 2130969793, 2130969815, 2130969817, 2130969818, 2130969895};
    public static final int[] STYLEABLE_r0 = {16843072, 2130968965, 2130969481, 2130969944, 2130969952};
    /**
     * 24 entries. Its first five values match the first five of STYLEABLE_C6, so indices 0 to 4
     * read the same identifier in both; from index 5 on the two arrays differ.
     */
    public static final int[] STYLEABLE_s0 = {16843039, 16843040, 16843840, 2130968677, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968710, 2130968711, 2130968712,
            2130968713, 2130969415, 2130969639, 2130969640, 2130969641, 2130969815, 2130969817, 2130969818, 2130969822, 2130969944, 2130969952, 2130969956};
    public static final int[] STYLEABLE_Q0 = {2130968632};
    public static final int[] STYLEABLE_R0 = {2130969880, 2130969955};
    /**
     * 13 entries. Its values 2130968981, 2130968982, 2130968984, 2130968985 and 2130968987 sit at
     * indices 8 to 12 here. In STYLEABLE_B6 the same values sit at 0, 1, 3, 4 and 6, because B6
     * also holds 2130968983 and 2130968986 between them.
     */
    public static final int[] STYLEABLE_S0 = {16843071, 16843072, 2130968775, 2130968776, 2130968777, 2130968781, 2130968782, 2130968785, 2130968981, 2130968982, 2130968984,
            2130968985, 2130968987};
    /**
     * Eleven consecutive values, so the entry at index i equals 2130968787 + i. For example, index
     * 4 holds 2130968791 and the last index, 10, holds 2130968797.
     */
    public static final int[] STYLEABLE_U0 = {2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968796, 2130968797};
    public static final int[] STYLEABLE_W0 = {16843016, 2130968800, 2130968801, 2130968802};
    /**
     * 42 entries, indices 0 to 41. Seven eight-digit values come first, so the ten-digit run
     * starts at index 7 with 2130968806.
     */
    public static final int[] STYLEABLE_X0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968806, 2130968807, 2130968811, 2130968812, 2130968815,
            2130968816, 2130968817, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968830, 2130968831, 2130968832, 2130968834, 2130968868,
            2130968869, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130969108, 2130969430, 2130969446, 2130969450, 2130969902, 2130969944, 2130969952, 2130969967,
            2130970134, 2130970149};
    public static final int[] STYLEABLE_M1 = {2130968805, 2130968826, 2130968827, 2130968828, 2130969941, 2130969989, 2130969990};
    public static final int[] STYLEABLE_N1 = {2130969466, 2130969468, 2130969469};
    public static final int[] STYLEABLE_R1 = {2130968864, 2130968867};
    public static final int[] STYLEABLE_U1 = {2130968865, 2130969677, 2130969942};
    /**
     * 24 entries, indices 0 to 23. The values 2130969125 to 2130969132 fill indices 4 to 11 in
     * steps of one.
     */
    public static final int[] STYLEABLE_Y1 = {2130968879, 2130968880, 2130968881, 2130968988, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131,
            2130969132, 2130969142, 2130969215, 2130969703, 2130969924, 2130969926, 2130970032, 2130970181, 2130970183, 2130970184, 2130970191, 2130970194, 2130970198};
    public static final int[] STYLEABLE_Z1 = {2130969533, 2130969534};
    public static final int[] STYLEABLE_a2 = {16843173, 16843551, 16844359, 2130968633, 2130969512};
    /**
     * 16843015 and 2130968751 lead both this array and STYLEABLE_w4. 2130968762 sits at index 2
     * here but at index 5 there, because w4 holds 2130968753, 2130968755 and 2130968756 in
     * between.
     */
    public static final int[] STYLEABLE_b2 = {16843015, 2130968751, 2130968762, 2130968763};
    /**
     * Every value from 2130969535 to 2130969580 appears here with none missing. STYLEABLE_f2 lacks
     * 2130969553 and 2130969576, and STYLEABLE_Z2 lacks 2130969569, so an index taken from this
     * array lands on a different identifier in those arrays once it passes those points.
     */
    public static final int[] STYLEABLE_c2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
            16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968638, 2130968641,
            2130968699, 2130968700, 2130968701, 2130968799, 2130968970, 2130968971, 2130969071, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190,
            2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969419, 2130969535, 2130969536,
            2130969537, 2130969538, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969546, 2130969547, 2130969548, 2130969549, 2130969550,
            2130969551, 2130969552, 2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969562, 2130969563, 2130969564,
            2130969565, 2130969566, 2130969567, 2130969568, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578,
            2130969579, 2130969580, 2130969582, 2130969583, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592, 2130969593, 2130969596, 2130969607, 2130969783,
            2130969784, 2130969831, 2130969842, 2130969853, 2130969875, 2130969876, 2130969877, 2130970224, 2130970226, 2130970228, 2130970275};
    /**
     * Shares much of its content with STYLEABLE_c2 but also holds values c2 lacks, such as
     * 16842965 to 16842969 and 2130969526. A shared identifier therefore usually sits at a
     * different index in each: 16843039, for example, is at index 9 in c2 and 14 here.
     */
    public static final int[] STYLEABLE_d2 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001,
            16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968699, 2130968700, 2130968701, 2130968799,
            2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130968967, 2130968970, 2130968971, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189,
            2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969419, 2130969526,
            2130969535, 2130969536, 2130969537, 2130969538, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969546, 2130969547, 2130969548,
            2130969549, 2130969550, 2130969551, 2130969552, 2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969562,
            2130969563, 2130969564, 2130969565, 2130969566, 2130969567, 2130969568, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 2130969576,
            2130969577, 2130969578, 2130969579, 2130969580, 2130969582, 2130969583, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592, 2130969593, 2130969596,
            2130969601, 2130969607};
    public static final int[] STYLEABLE_e2 = {2130968973, 2130969849};
    /**
     * Lacks 2130969553 and 2130969576, which STYLEABLE_c2 and STYLEABLE_d2 both hold. Here
     * 2130969554 directly follows 2130969552, and every value after each gap sits one index lower
     * than an unbroken run would place it.
     */
    public static final int[] STYLEABLE_f2 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
            16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968638, 2130968641, 2130968699, 2130968700, 2130968701, 2130968799, 2130968966, 2130968970, 2130968971, 2130969048, 2130969071, 2130969184, 2130969185, 2130969186,
            2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969198, 2130969199, 2130969200, 2130969201,
            2130969202, 2130969419, 2130969535, 2130969536, 2130969537, 2130969538, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545, 2130969546,
            2130969547, 2130969548, 2130969549, 2130969550, 2130969551, 2130969552, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561,
            2130969562, 2130969563, 2130969564, 2130969565, 2130969566, 2130969567, 2130969568, 2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575,
            2130969577, 2130969578, 2130969579, 2130969580, 2130969582, 2130969583, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592, 2130969593, 2130969596,
            2130969607, 2130969783, 2130969784, 2130969831, 2130969842, 2130969853, 2130969877, 2130970226, 2130970228};
    public static final int[] STYLEABLE_g2 = {2130969511, 2130970030};
    public static final int[] STYLEABLE_h2 = {16842931, 2130969530, 2130969531, 2130969532, 2130969581, 2130969594, 2130969595};
    public static final int[] STYLEABLE_i2 = {2130968653, 2130969018, 2130969019, 2130969020, 2130969021, 2130969023, 2130969025, 2130969027, 2130969028, 2130969029, 2130969730};
    public static final int[] STYLEABLE_j2 = {2130968649, 2130968650, 2130968696, 2130968887, 2130969076, 2130969414, 2130969997, 2130970155};
    /**
     * The lone value 2130969092 also appears in many larger arrays, for instance at index 12 of
     * STYLEABLE_a and index 2 of STYLEABLE_q0.
     */
    public static final int[] STYLEABLE_k2 = {2130969092};
    public static final int[] STYLEABLE_l2 = {2130968878, 2130969092, 2130969133, 2130969134, 2130969430, 2130969967, 2130969980};
    public static final int[] STYLEABLE_m2 = {2130968702, 2130968703};
    public static final int[] STYLEABLE_p2 = {16842766, 2130968677, 2130968678, 2130968719, 2130969092, 2130969108, 2130969150, 2130969151, 2130969430, 2130969444, 2130969701,
            2130969868, 2130969902, 2130969944, 2130969952, 2130969967, 2130970260};
    /**
     * Its only value equals the first entry of STYLEABLE_m2, so index 0 reads 2130968702 from
     * either array, while index 1 is valid only in STYLEABLE_m2.
     */
    public static final int[] STYLEABLE_F2 = {2130968702};
    public static final int[] STYLEABLE_H2 = {2130969498, 2130969613};
    /**
     * Seven consecutive values, so index i holds 2130969205 + i, from 2130969205 at 0 to
     * 2130969211 at 6.
     */
    public static final int[] STYLEABLE_I2 = {2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211};
    public static final int[] STYLEABLE_J2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969203, 2130969212, 2130969213, 2130969214, 2130970248};
    public static final int[] STYLEABLE_K2 = {16843017, 16843264, 2130969217};
    public static final int[] STYLEABLE_O2 = {16842755, 16842960, 16842961};
    public static final int[] STYLEABLE_P2 = {16842755, 16842961};
    /**
     * Twelve entries, all eight-digit values, at indices 0 to 11.
     */
    public static final int[] STYLEABLE_Q2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] STYLEABLE_R2 = {16843173, 16844052};
    public static final int[] STYLEABLE_S2 = {2130968635, 2130968714, 2130968738, 2130968989, 2130969013, 2130969459, 2130969460, 2130969461, 2130969462, 2130969812, 2130969904,
            2130969910, 2130969921, 2130970277};
    public static final int[] STYLEABLE_T2 = {2130969639, 2130969640, 2130969641, 2130969815, 2130969817, 2130969818, 2130969820, 2130969822};
    public static final int[] STYLEABLE_U2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969017,
            2130969220, 2130969783, 2130969785, 2130970224, 2130970226, 2130970228};
    /**
     * 21 entries. The first 16 values, indices 0 to 15, are identical to those of STYLEABLE_X2.
     * The tails differ: here 2130970279 is at index 16, while X2 places 2130970278 there and moves
     * 2130970279 to index 17.
     */
    public static final int[] STYLEABLE_V2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969017, 2130969220, 2130969783,
            2130969785, 2130970226, 2130970228, 2130970279, 2130970280, 2130970281, 2130970282, 2130970283};
    public static final int[] STYLEABLE_W2 = {2130969017, 2130969071, 2130969220, 2130969509, 2130969785, 2130969831, 2130969837, 2130969838, 2130969839, 2130969840, 2130969991, 2130970226};
    /**
     * Because this tail starts at 2130970278 and ends at 2130970282, a value such as 2130970280
     * sits at index 18 here but at index 17 in STYLEABLE_V2. Index 20 holds 2130970282 here and
     * 2130970283 there.
     */
    public static final int[] STYLEABLE_X2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969017, 2130969220, 2130969783,
            2130969785, 2130970226, 2130970228, 2130970278, 2130970279, 2130970280, 2130970281, 2130970282};
    public static final int[] STYLEABLE_Y2 = {2130969220, 2130969785, 2130969786, 2130969787, 2130969804, 2130969806, 2130969807, 2130970230, 2130970231, 2130970232, 2130970272,
            2130970273, 2130970274};
    /**
     * Lacks 2130969569, so 2130969570 directly follows 2130969568. Positions after that point are
     * one lower than in STYLEABLE_c2 and STYLEABLE_d2 relative to the values before it.
     */
    public static final int[] STYLEABLE_Z2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968699, 2130968700, 2130968701, 2130968799,
            2130968970, 2130968971, 2130969419, 2130969535, 2130969536, 2130969537, 2130969538, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969544, 2130969545,
            2130969546, 2130969547, 2130969548, 2130969549, 2130969550, 2130969551, 2130969552, 2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969559,
            2130969560, 2130969561, 2130969562, 2130969563, 2130969564, 2130969565, 2130969566, 2130969567, 2130969568, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574,
            2130969575, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969582, 2130969583, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592,
            2130969593, 2130969596, 2130969607, 2130969700, 2130969707, 2130969732, 2130969736};
    public static final int[] STYLEABLE_a3 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969057, 2130969065, 2130969708, 2130969966};
    public static final int[] STYLEABLE_b3 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] STYLEABLE_c3 = {2130969463, 2130969467};
    public static final int[] STYLEABLE_f3 = {16843436, 16843437};
    public static final int[] STYLEABLE_g3 = {2130968670, 2130968671, 2130968672, 2130968673, 2130968677};
    public static final int[] STYLEABLE_h3 = {2130969649, 2130969650, 2130969651, 2130969652, 2130969653, 2130969654};
    public static final int[] STYLEABLE_i3 = {16843296, 16843916, 2130969084, 2130969984, 2130969985, 2130969986, 2130969987};
    public static final int[] STYLEABLE_q3 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968677, 2130968678, 2130968999, 2130969092, 2130969445, 2130969447,
            2130969448, 2130969449, 2130969451, 2130969452, 2130969902, 2130969944, 2130969952, 2130970033, 2130970034, 2130970196};
    public static final int[] STYLEABLE_L3 = {16842766, 2130968804, 2130969941, 2130969990};
    public static final int[] STYLEABLE_Q3 = {16843277, 2130968677, 2130969033, 2130969034, 2130969035, 2130969036, 2130969799, 2130969882, 2130970295, 2130970296, 2130970297};
    /**
     * Its first four values equal indices 1 to 4 of STYLEABLE_q3, so each of those identifiers
     * sits one index lower here than there.
     */
    public static final int[] STYLEABLE_a4 = {16843191, 16843192, 16843193, 16843194, 2130969479, 2130969491, 2130969492, 2130969499, 2130969500, 2130969505};
    public static final int[] STYLEABLE_l4 = {16843237, 2130968778, 2130968806, 2130968808, 2130968809, 2130968810, 2130968811, 2130969902, 2130969944, 2130969952, 2130970024, 2130970033, 2130970034};
    public static final int[] STYLEABLE_w4 = {16843015, 2130968751, 2130968753, 2130968755, 2130968756, 2130968762, 2130968798, 2130968813, 2130969111, 2130969118, 2130970262};
    public static final int[] STYLEABLE_H4 = {2130970025, 2130970026};
    public static final int[] STYLEABLE_I4 = {2130969058, 2130969063, 2130969064, 2130969066, 2130969518};
    /**
     * Ends with 2130970262, which is also the only entry of STYLEABLE_b7 and the last entry of
     * STYLEABLE_w4.
     */
    public static final int[] STYLEABLE_J4 = {2130968762, 2130970262};
    /**
     * Holds exactly the pair 2130969944 and 2130969952. The pair recurs in many arrays, for
     * example at indices 3 and 4 of STYLEABLE_r0 and at 8 and 9 of STYLEABLE_K6.
     */
    public static final int[] STYLEABLE_M4 = {2130969944, 2130969952};
    public static final int[] STYLEABLE_P4 = {2130970158, 2130970159, 2130970160, 2130970161, 2130970217, 2130970218, 2130970219};
    public static final int[] STYLEABLE_Q4 = {16843958, 16844159, 2130969612};
    /**
     * Differs from STYLEABLE_Q4 only at index 0, so indices 1 and 2 read the same two values from
     * either array.
     */
    public static final int[] STYLEABLE_U4 = {16842804, 16844159, 2130969612};
    public static final int[] STYLEABLE_Y4 = {2130968677, 2130968866, 2130969510};
    public static final int[] STYLEABLE_Z4 = {2130969632, 2130969634, 2130969793, 2130970042, 2130970182};
    public static final int[] STYLEABLE_f5 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] STYLEABLE_g5 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375,
            2130968592, 2130968612, 2130968614, 2130968634, 2130968974, 2130969451, 2130969452, 2130969802, 2130969961, 2130970206};
    public static final int[] STYLEABLE_h5 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969866, 2130970035};
    /**
     * Six consecutive values, so index i holds 2130969737 + i, up to 2130969742 at index 5.
     */
    public static final int[] STYLEABLE_i5 = {2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742};
    public static final int[] STYLEABLE_j5 = {2130968638, 2130968641, 2130969071, 2130969782, 2130969784, 2130969831, 2130969875, 2130969876, 2130969877, 2130970226};
    public static final int[] STYLEABLE_k5 = {2130969805, 2130969808};
    public static final int[] STYLEABLE_l5 = {2130968646, 2130969014, 2130969526, 2130969743, 2130969783, 2130969968};
    public static final int[] STYLEABLE_m5 = {2130969037, 2130969527};
    public static final int[] STYLEABLE_n5 = {2130970086, 2130970087, 2130970088};
    public static final int[] STYLEABLE_o5 = {16843093, 16843097, 16843173, 2130969638, 2130969944};
    public static final int[] STYLEABLE_p5 = {2130968615, 2130968677, 2130969092, 2130969477, 2130969478, 2130969483, 2130969484, 2130969488, 2130969489, 2130969490, 2130969502,
            2130969503, 2130969504, 2130969505, 2130969515, 2130969725};
    public static final int[] STYLEABLE_q5 = {2130969422, 2130969486, 2130969727, 2130969815, 2130969820, 2130969822, 2130969944, 2130969952};
    /**
     * 36 entries, indices 0 to 35. The four values 2130970036 to 2130970039 fill indices 31 to 34,
     * and 2130970207 is last at 35.
     */
    public static final int[] STYLEABLE_r5 = {16842931, 16842964, 16842973, 16843039, 2130968722, 2130969063, 2130969064, 2130969082, 2130969092, 2130969422, 2130969478, 2130969480,
            2130969482, 2130969483, 2130969484, 2130969485, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969501, 2130969503,
            2130969505, 2130969506, 2130969725, 2130969944, 2130969952, 2130970036, 2130970037, 2130970038, 2130970039, 2130970207};
    public static final int[] STYLEABLE_Z5 = {2130968863, 2130970084};
    public static final int[] STYLEABLE_a6 = {2130968655, 2130969068, 2130969069, 2130969070, 2130969611, 2130969696, 2130969706, 2130969788, 2130969797, 2130969810, 2130969903,
            2130970005, 2130970006, 2130970007, 2130970008, 2130970009, 2130970208, 2130970209, 2130970210};
    public static final int[] STYLEABLE_b6 = {16843126, 16843465, 2130969811};
    public static final int[] STYLEABLE_c6 = {2130970021};
    public static final int[] STYLEABLE_d6 = {16842972, 16843551, 2130969569, 2130969783, 2130970275};
    public static final int[] STYLEABLE_e6 = {2130969677};
    public static final int[] STYLEABLE_g6 = {2130969734, 2130970266};
    public static final int[] STYLEABLE_h6 = {2130969814, 2130969821};
    public static final int[] STYLEABLE_i6 = {16842948, 16842987, 16842993, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969528, 2130969901, 2130969996, 2130970011};
    public static final int[] STYLEABLE_k6 = {2130969471};
    public static final int[] STYLEABLE_m6 = {2130968709};
    public static final int[] STYLEABLE_o6 = {16842804, 16843087, 16843088, 2130968677, 2130969038, 2130969041, 2130969092, 2130969216, 2130969431, 2130969793, 2130970033, 2130970034,
            2130970180};
    public static final int[] STYLEABLE_p6 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968639, 2130968640, 2130968657, 2130968665, 2130968677, 2130968868,
            2130968963, 2130969040, 2130969417, 2130969422, 2130969431, 2130969453, 2130969525, 2130969878, 2130969879, 2130969932, 2130969933, 2130969934, 2130970040, 2130970049,
            2130970261, 2130970276};
    /**
     * Ten values from 2130968994 to 2130969004 with 2130968999 absent. Up to index 4 the entry is
     * 2130968994 + i, and from index 5 it is 2130968995 + i, so index 9 holds 2130969004.
     */
    public static final int[] STYLEABLE_q6 = {2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004};
    public static final int[] STYLEABLE_B6 = {2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130969944, 2130969952, 2130970033, 2130970034};
    public static final int[] STYLEABLE_C6 = {16843039, 16843040, 16843840, 2130968677, 2130968704, 2130968993, 2130969944, 2130969952};
    public static final int[] STYLEABLE_I6 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969420, 2130969421, 2130969513, 2130969514, 2130969735, 2130970156, 2130970157,
            2130970162, 2130970163, 2130970164, 2130970168, 2130970169, 2130970170, 2130970174, 2130970175, 2130970176, 2130970213, 2130970214, 2130970215, 2130970220};
    public static final int[] STYLEABLE_J6 = {2130969993, 2130969994, 2130969995};
    public static final int[] STYLEABLE_K6 = {16843039, 2130968613, 2130968642, 2130968674, 2130968677, 2130968678, 2130969092, 2130969697, 2130969944, 2130969952};
    public static final int[] STYLEABLE_V6 = {16842930, 16843126, 16843131, 16843362, 2130969861};
    public static final int[] STYLEABLE_W6 = {16842960, 2130968972};
    public static final int[] STYLEABLE_X6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] STYLEABLE_Y6 = {16843161};
    public static final int[] STYLEABLE_Z6 = {2130969042};
    public static final int[] STYLEABLE_a7 = {16843044, 16843045, 16843074, 2130969969, 2130970004, 2130970051, 2130970052, 2130970054, 2130970165, 2130970166, 2130970167, 2130970212,
            2130970222, 2130970223};
    public static final int[] STYLEABLE_b7 = {2130970262};
    public static final int[] STYLEABLE_c7 = {16842754, 16842994, 16843087};
    /**
     * 27 values from 2130970055 upward, with 2130970077 and 2130970080 absent. Index i holds
     * 2130970055 + i through index 21 (2130970076), then index 22 holds 2130970078 and index 26
     * holds 2130970083.
     */
    public static final int[] STYLEABLE_d7 = {2130970055, 2130970056, 2130970057, 2130970058, 2130970059, 2130970060, 2130970061, 2130970062, 2130970063, 2130970064, 2130970065,
            2130970066, 2130970067, 2130970068, 2130970069, 2130970070, 2130970071, 2130970072, 2130970073, 2130970074, 2130970075, 2130970076, 2130970078, 2130970079, 2130970081,
            2130970082, 2130970083};
    /**
     * 16 entries, indices 0 to 15. Its twelve eight-digit values fill indices 0 to 11.
     */
    public static final int[] STYLEABLE_F7 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969204,
            2130969213, 2130970089, 2130970144};
    public static final int[] STYLEABLE_T7 = {2130970139};
    /**
     * 74 entries, so the highest valid index is 73; 2130969944 and 2130969952 sit at indices 62
     * and 63.
     */
    public static final int[] STYLEABLE_V7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731,
            2130968732, 2130968733, 2130968734, 2130968735, 2130968736, 2130968737, 2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969015, 2130969016,
            2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117,
            2130969119, 2130969120, 2130969124, 2130969424, 2130969425, 2130969426, 2130969427, 2130969436, 2130969437, 2130969438, 2130969439, 2130969826, 2130969827, 2130969828,
            2130969829, 2130969830, 2130969846, 2130969847, 2130969848, 2130969863, 2130969864, 2130969865, 2130969944, 2130969952, 2130970014, 2130970015, 2130970016, 2130970017,
            2130970018, 2130970019, 2130970020, 2130970046, 2130970047, 2130970048};
    public static final int[] STYLEABLE_q9 = {16842804, 2130969106, 2130969107};
    /**
     * 30 entries, indices 0 to 29.
     */
    public static final int[] STYLEABLE_u9 = {16842927, 16843072, 2130968752, 2130968876, 2130968877, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980,
            2130969631, 2130969633, 2130969698, 2130969725, 2130969791, 2130969792, 2130969861, 2130970041, 2130970043, 2130970044, 2130970181, 2130970185, 2130970186, 2130970187,
            2130970188, 2130970189, 2130970190, 2130970192, 2130970193};
    public static final int[] STYLEABLE_v9 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968677};
    /**
     * Its first eleven values equal indices 1 to 11 of STYLEABLE_U2, so index i here reads what U2
     * holds at i + 1 for i from 0 to 10. The last entry, 2130970224, sits at index 11.
     */
    public static final int[] STYLEABLE_w9 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970224};
    public static final int[] STYLEABLE_x9 = {16842960, 2130968663, 2130968968, 2130968969, 2130969087, 2130969527, 2130969780, 2130969831, 2130970012, 2130970225, 2130970227};
    public static final int[] STYLEABLE_y9 = {2130968972, 2130969891, 2130969892, 2130969893, 2130969894};
    public static final int[] STYLEABLE_z9 = {16842752, 16842970, 2130969816, 2130969819, 2130970154};
    public static final int[] STYLEABLE_A9 = {16842964, 2130968677, 2130968678};
    public static final int[] STYLEABLE_B9 = {16842948};
    /**
     * 16842960 at index 0 is also the first entry of STYLEABLE_W6, STYLEABLE_i and STYLEABLE_x9.
     */
    public static final int[] STYLEABLE_C9 = {16842960, 16842994, 16842995};

    /**
     * The ID_ constants are static final ints set from literals, so the compiler copies their
     * values into every class that reads them. After a value here changes, every user must be
     * recompiled, or it keeps the old number. ID_G through ID_Z count 0 to 19 in letter order.
     */
    public static final int ID_G = 0;
    /**
     * The 0-suffixed constants form several runs: t0 through F0 count 0 to 12, and G0 through O0
     * continue from 13 to 21.
     */
    public static final int ID_G0 = 13;
    public static final int ID_G1 = 35;
    /**
     * Many constants share a value, such as ID_G, ID_G2 and ID_G7, all 0. Equal values do not mean
     * the same identifier, since each constant is read against whichever array it is used with.
     */
    public static final int ID_G2 = 0;
    public static final int ID_G3 = 15;
    public static final int ID_G4 = 10;
    public static final int ID_G5 = 15;
    public static final int ID_G6 = 5;
    public static final int ID_G7 = 0;
    public static final int ID_G8 = 36;
    public static final int ID_H = 1;
    public static final int ID_H0 = 14;
    public static final int ID_H1 = 36;
    public static final int ID_H3 = 16;
    public static final int ID_H5 = 16;
    public static final int ID_H6 = 6;
    public static final int ID_H7 = 1;
    public static final int ID_H8 = 37;
    public static final int ID_I = 2;
    public static final int ID_I0 = 15;
    public static final int ID_I1 = 37;
    /**
     * ID_I3 jumps to 19 after ID_H3 at 16, so within this run no constant names positions 17 or
     * 18.
     */
    public static final int ID_I3 = 19;
    public static final int ID_I5 = 17;
    public static final int ID_I7 = 2;
    public static final int ID_I8 = 38;
    public static final int ID_J = 3;
    public static final int ID_J0 = 16;
    /**
     * The 1-suffixed constants run from ID_V1 at 0 through ID_L1 at 41 in a to z, then A to Z,
     * order. 38 is skipped between ID_I1 at 37 and this one at 39.
     */
    public static final int ID_J1 = 39;
    public static final int ID_J3 = 20;
    public static final int ID_J5 = 18;
    public static final int ID_J7 = 3;
    public static final int ID_J8 = 39;
    public static final int ID_K = 4;
    public static final int ID_K0 = 17;
    public static final int ID_K1 = 40;
    public static final int ID_K3 = 21;
    /**
     * ID_K4 and ID_L4 restart the 4-suffixed values at 0 and 1, as do N4/O4, R4 to T4 and V4 to
     * X4. Several small runs coexist in this series.
     */
    public static final int ID_K4 = 0;
    public static final int ID_K5 = 19;
    public static final int ID_K7 = 4;
    public static final int ID_K8 = 40;
    public static final int ID_L = 5;
    public static final int ID_L0 = 18;
    public static final int ID_L1 = 41;
    public static final int ID_L2 = 0;
    public static final int ID_L4 = 1;
    public static final int ID_L5 = 20;
    public static final int ID_L6 = 0;
    public static final int ID_L7 = 5;
    public static final int ID_L8 = 41;
    public static final int ID_M = 6;
    public static final int ID_M0 = 19;
    public static final int ID_M2 = 1;
    public static final int ID_M3 = 0;
    public static final int ID_M5 = 21;
    public static final int ID_M6 = 1;
    public static final int ID_M7 = 6;
    public static final int ID_M8 = 42;
    public static final int ID_N = 7;
    public static final int ID_N0 = 20;
    public static final int ID_N2 = 2;
    public static final int ID_N3 = 1;
    public static final int ID_N4 = 0;
    public static final int ID_N5 = 22;
    public static final int ID_N6 = 2;
    public static final int ID_N7 = 7;
    public static final int ID_N8 = 43;
    public static final int ID_O = 8;
    public static final int ID_O0 = 21;
    public static final int ID_O1 = 0;
    public static final int ID_O3 = 2;
    public static final int ID_O4 = 1;
    public static final int ID_O5 = 23;
    public static final int ID_O6 = 3;
    public static final int ID_O7 = 8;
    public static final int ID_O8 = 44;
    public static final int ID_P = 9;
    /**
     * ID_P0 takes 23 after ID_O0 at 21, so 22 is skipped in the G0 run, though ID_c0 elsewhere
     * holds 22.
     */
    public static final int ID_P0 = 23;
    public static final int ID_P1 = 1;
    public static final int ID_P3 = 3;
    public static final int ID_P5 = 24;
    public static final int ID_P6 = 4;
    public static final int ID_P7 = 9;
    public static final int ID_P8 = 45;
    public static final int ID_Q = 10;
    public static final int ID_Q1 = 2;
    public static final int ID_Q5 = 25;
    public static final int ID_Q6 = 5;
    public static final int ID_Q7 = 10;
    public static final int ID_Q8 = 46;
    public static final int ID_R = 11;
    public static final int ID_R3 = 1;
    public static final int ID_R4 = 0;
    public static final int ID_R5 = 26;
    public static final int ID_R6 = 6;
    /**
     * ID_R7 is 12 and ID_S7 is 14, skipping 11 and 13 after ID_Q7 at 10, while the G7 to Q7 run
     * before them counts 0 to 10 without a gap.
     */
    public static final int ID_R7 = 12;
    public static final int ID_R8 = 47;
    public static final int ID_S = 12;
    public static final int ID_S1 = 0;
    public static final int ID_S3 = 2;
    public static final int ID_S4 = 1;
    public static final int ID_S5 = 27;
    public static final int ID_S6 = 7;
    public static final int ID_S7 = 14;
    public static final int ID_S8 = 48;
    public static final int ID_T = 13;
    public static final int ID_T0 = 3;
    public static final int ID_T1 = 1;
    public static final int ID_T3 = 3;
    public static final int ID_T4 = 2;
    public static final int ID_T5 = 28;
    public static final int ID_T6 = 8;
    public static final int ID_T8 = 49;
    public static final int ID_U = 14;
    public static final int ID_U3 = 4;
    /**
     * ID_U5 jumps to 31 after ID_T5 at 28, so 29 and 30 are not named in the G5 run, which then
     * continues to ID_Y5 at 35.
     */
    public static final int ID_U5 = 31;
    public static final int ID_U6 = 9;
    /**
     * ID_U7 restarts the 7-suffixed values at 0, and ID_W7 through ID_Z7 count 0 to 3 separately
     * from the G7 run.
     */
    public static final int ID_U7 = 0;
    public static final int ID_U8 = 50;
    public static final int ID_V = 15;
    public static final int ID_V0 = 0;
    public static final int ID_V1 = 0;
    public static final int ID_V3 = 5;
    public static final int ID_V4 = 0;
    public static final int ID_V5 = 32;
    public static final int ID_V8 = 51;
    public static final int ID_W = 16;
    public static final int ID_W1 = 1;
    public static final int ID_W3 = 7;
    public static final int ID_W4 = 1;
    public static final int ID_W5 = 33;
    public static final int ID_W7 = 0;
    public static final int ID_W8 = 52;
    public static final int ID_X = 17;
    public static final int ID_X1 = 2;
    public static final int ID_X3 = 8;
    public static final int ID_X4 = 2;
    public static final int ID_X5 = 34;
    public static final int ID_X7 = 1;
    public static final int ID_X8 = 53;
    public static final int ID_Y = 18;
    public static final int ID_Y0 = 0;
    public static final int ID_Y3 = 9;
    public static final int ID_Y5 = 35;
    public static final int ID_Y7 = 2;
    public static final int ID_Y8 = 54;
    public static final int ID_Z = 19;
    public static final int ID_Z0 = 1;
    public static final int ID_Z3 = 10;
    public static final int ID_Z7 = 3;
    public static final int ID_Z8 = 55;
    public static final int ID_a0 = 20;
    public static final int ID_a1 = 3;
    public static final int ID_a5 = 0;
    /**
     * The 8-suffixed constants count up without a gap in a to z, then A to Z, order: a8 is 4, z8
     * is 29, A8 is 30 and Z8 reaches 55.
     */
    public static final int ID_a8 = 4;
    /**
     * ID_a9 is 56, one past ID_Z8's 55, and the 9-suffixed series continues upward from here.
     */
    public static final int ID_a9 = 56;
    public static final int ID_b0 = 21;
    public static final int ID_b1 = 4;
    /**
     * ID_b4 through ID_k4 count 0 to 9, and ID_G4 declared earlier holds the next value, 10.
     */
    public static final int ID_b4 = 0;
    public static final int ID_b5 = 1;
    public static final int ID_b8 = 5;
    public static final int ID_b9 = 57;
    public static final int ID_c0 = 22;
    public static final int ID_c1 = 5;
    public static final int ID_c4 = 1;
    public static final int ID_c5 = 2;
    public static final int ID_c8 = 6;
    public static final int ID_c9 = 58;
    public static final int ID_d0 = 23;
    public static final int ID_d1 = 6;
    public static final int ID_d3 = 0;
    public static final int ID_d4 = 2;
    public static final int ID_d5 = 3;
    public static final int ID_d8 = 7;
    public static final int ID_d9 = 59;
    public static final int ID_e0 = 24;
    public static final int ID_e1 = 7;
    public static final int ID_e3 = 1;
    public static final int ID_e4 = 3;
    public static final int ID_e5 = 4;
    public static final int ID_e7 = 0;
    public static final int ID_e8 = 8;
    public static final int ID_e9 = 60;
    public static final int ID_f0 = 25;
    public static final int ID_f1 = 8;
    public static final int ID_f4 = 4;
    /**
     * ID_f6, ID_j6, ID_l6 and ID_n6 are each 0, standing alone rather than in a run.
     */
    public static final int ID_f6 = 0;
    public static final int ID_f7 = 1;
    public static final int ID_f8 = 9;
    public static final int ID_f9 = 61;

    /**
     * Declaration order and the blank lines between groups have no effect at run time; each
     * constant's value comes only from its literal.
     */
    public static final int ID_g0 = 26;
    public static final int ID_g1 = 9;
    public static final int ID_g4 = 5;
    public static final int ID_g7 = 2;
    public static final int ID_g8 = 10;
    /**
     * ID_g9 is 64 after ID_f9 at 61; no constant in this class holds 62 or 63.
     */
    public static final int ID_g9 = 64;

    public static final int ID_h1 = 10;
    public static final int ID_h4 = 6;
    public static final int ID_h7 = 3;
    public static final int ID_h8 = 11;
    public static final int ID_h9 = 65;

    public static final int ID_i0 = 1;
    public static final int ID_i1 = 11;
    public static final int ID_i4 = 7;
    public static final int ID_i7 = 4;
    public static final int ID_i8 = 12;
    public static final int ID_i9 = 66;

    public static final int ID_j0 = 2;
    public static final int ID_j1 = 12;
    public static final int ID_j3 = 0;
    public static final int ID_j4 = 8;
    public static final int ID_j6 = 0;
    public static final int ID_j7 = 5;
    public static final int ID_j8 = 13;
    public static final int ID_j9 = 67;

    public static final int ID_k0 = 3;
    public static final int ID_k1 = 13;
    public static final int ID_k3 = 1;
    public static final int ID_k4 = 9;
    public static final int ID_k7 = 6;
    public static final int ID_k8 = 14;
    public static final int ID_k9 = 68;

    public static final int ID_l = 0;
    public static final int ID_l0 = 4;
    public static final int ID_l1 = 14;
    public static final int ID_l3 = 2;
    public static final int ID_l6 = 0;
    public static final int ID_l7 = 7;
    public static final int ID_l8 = 15;
    public static final int ID_l9 = 69;

    public static final int ID_m = 1;
    public static final int ID_m0 = 5;
    public static final int ID_m1 = 15;
    public static final int ID_m3 = 3;
    public static final int ID_m4 = 0;
    public static final int ID_m7 = 8;
    public static final int ID_m8 = 16;
    public static final int ID_m9 = 70;

    public static final int ID_n = 2;
    public static final int ID_n0 = 6;
    public static final int ID_n1 = 16;
    public static final int ID_n2 = 0;
    public static final int ID_n3 = 4;
    public static final int ID_n4 = 1;
    public static final int ID_n6 = 0;
    public static final int ID_n7 = 9;
    public static final int ID_n8 = 17;
    public static final int ID_n9 = 71;

    public static final int ID_o = 3;
    public static final int ID_o0 = 7;
    public static final int ID_o1 = 17;
    public static final int ID_o2 = 1;
    public static final int ID_o3 = 5;
    public static final int ID_o4 = 2;
    public static final int ID_o7 = 10;
    public static final int ID_o8 = 18;
    public static final int ID_o9 = 72;

    public static final int ID_p = 4;
    public static final int ID_p0 = 8;
    public static final int ID_p1 = 18;
    public static final int ID_p3 = 6;
    public static final int ID_p4 = 3;
    public static final int ID_p7 = 11;
    public static final int ID_p8 = 19;
    /**
     * ID_p9 is 73, the largest value here. Using it needs an array with at least 74 entries, such
     * as STYLEABLE_V7 with exactly 74 or STYLEABLE_E with 127; shorter arrays such as STYLEABLE_X0
     * (42) would throw.
     */
    public static final int ID_p9 = 73;

    public static final int ID_q = 5;
    public static final int ID_q1 = 19;
    public static final int ID_q2 = 0;
    public static final int ID_q4 = 4;
    public static final int ID_q7 = 12;
    public static final int ID_q8 = 20;

    public static final int ID_r = 6;
    public static final int ID_r1 = 20;
    public static final int ID_r2 = 1;
    public static final int ID_r3 = 0;
    public static final int ID_r4 = 5;
    public static final int ID_r6 = 0;
    public static final int ID_r7 = 13;
    public static final int ID_r8 = 21;
    /**
     * The 9-suffixed values restart here: ID_r9, ID_s9 and ID_t9 are 0, 1 and 2, while ID_a9
     * through ID_p9 lie between 56 and 73.
     */
    public static final int ID_r9 = 0;

    public static final int ID_s = 7;
    public static final int ID_s1 = 21;
    public static final int ID_s2 = 2;
    public static final int ID_s3 = 1;
    public static final int ID_s4 = 6;
    public static final int ID_s5 = 1;
    public static final int ID_s6 = 1;
    public static final int ID_s7 = 14;
    public static final int ID_s8 = 22;
    public static final int ID_s9 = 1;

    public static final int ID_t = 8;
    public static final int ID_t0 = 0;
    public static final int ID_t1 = 22;
    public static final int ID_t2 = 3;
    public static final int ID_t3 = 2;
    public static final int ID_t4 = 7;
    public static final int ID_t5 = 2;
    public static final int ID_t6 = 2;
    public static final int ID_t7 = 15;
    public static final int ID_t8 = 23;
    public static final int ID_t9 = 2;

    public static final int ID_u0 = 1;
    public static final int ID_u1 = 23;
    public static final int ID_u2 = 4;
    public static final int ID_u3 = 3;
    /**
     * ID_u4 and ID_v4 are 11 and 12, while ID_m4 through ID_t4 just before them count 0 to 7.
     */
    public static final int ID_u4 = 11;
    public static final int ID_u5 = 3;
    public static final int ID_u6 = 3;
    public static final int ID_u7 = 16;
    public static final int ID_u8 = 24;

    public static final int ID_v0 = 2;
    public static final int ID_v1 = 24;
    public static final int ID_v2 = 5;
    public static final int ID_v3 = 4;
    public static final int ID_v4 = 12;
    public static final int ID_v5 = 4;
    public static final int ID_v6 = 4;
    public static final int ID_v7 = 17;
    public static final int ID_v8 = 25;

    public static final int ID_w = 0;
    public static final int ID_w0 = 3;
    public static final int ID_w1 = 25;
    public static final int ID_w2 = 6;
    public static final int ID_w3 = 5;
    public static final int ID_w5 = 5;
    public static final int ID_w6 = 5;
    public static final int ID_w7 = 18;
    public static final int ID_w8 = 26;

    public static final int ID_x = 1;
    public static final int ID_x0 = 4;
    public static final int ID_x1 = 26;
    public static final int ID_x2 = 7;
    public static final int ID_x3 = 6;
    public static final int ID_x4 = 0;
    public static final int ID_x5 = 6;
    public static final int ID_x6 = 6;
    public static final int ID_x7 = 19;
    public static final int ID_x8 = 27;

    public static final int ID_y = 2;
    public static final int ID_y0 = 5;
    public static final int ID_y1 = 27;
    public static final int ID_y2 = 8;
    public static final int ID_y3 = 7;
    public static final int ID_y4 = 1;
    public static final int ID_y5 = 7;
    public static final int ID_y6 = 7;
    public static final int ID_y7 = 20;
    public static final int ID_y8 = 28;

    public static final int ID_z0 = 6;
    public static final int ID_z1 = 28;
    public static final int ID_z2 = 9;
    public static final int ID_z3 = 8;
    public static final int ID_z4 = 2;
    public static final int ID_z5 = 8;
    public static final int ID_z6 = 8;
    public static final int ID_z7 = 21;
    public static final int ID_z8 = 29;

    public static final int ID_A0 = 7;
    public static final int ID_A1 = 29;
    public static final int ID_A2 = 10;
    public static final int ID_A3 = 9;
    public static final int ID_A4 = 3;
    public static final int ID_A5 = 9;
    public static final int ID_A6 = 9;
    public static final int ID_A7 = 22;
    public static final int ID_A8 = 30;

    public static final int ID_B0 = 8;
    public static final int ID_B1 = 30;
    public static final int ID_B2 = 11;
    public static final int ID_B3 = 10;
    public static final int ID_B4 = 4;
    public static final int ID_B5 = 10;
    public static final int ID_B7 = 23;
    public static final int ID_B8 = 31;

    public static final int ID_C0 = 9;
    public static final int ID_C1 = 31;
    public static final int ID_C2 = 12;
    public static final int ID_C3 = 11;
    /**
     * ID_C4 is 6 after ID_B4 at 4, so the x4 run from 0 leaves 5 unnamed and continues to ID_F4 at
     * 9.
     */
    public static final int ID_C4 = 6;
    public static final int ID_C5 = 11;
    public static final int ID_C7 = 24;
    public static final int ID_C8 = 32;

    public static final int ID_D0 = 10;
    public static final int ID_D1 = 32;
    /**
     * ID_D2 is 15 after ID_C2 at 12, so in the q2 run from 0 no constant names 13 or 14.
     */
    public static final int ID_D2 = 15;
    public static final int ID_D3 = 12;
    public static final int ID_D4 = 7;
    public static final int ID_D5 = 12;
    /**
     * ID_D6 through ID_F6 are 2 to 4 and, with ID_G6 and ID_H6 declared earlier, form a run from 2
     * to 6.
     */
    public static final int ID_D6 = 2;
    public static final int ID_D7 = 25;
    public static final int ID_D8 = 33;

    public static final int ID_E0 = 11;
    public static final int ID_E1 = 33;
    public static final int ID_E2 = 16;
    public static final int ID_E3 = 13;
    public static final int ID_E4 = 8;
    public static final int ID_E5 = 13;
    public static final int ID_E6 = 3;
    public static final int ID_E7 = 26;
    public static final int ID_E8 = 34;

    public static final int ID_F0 = 12;
    public static final int ID_F1 = 34;
    public static final int ID_F3 = 14;
    public static final int ID_F4 = 9;
    public static final int ID_F5 = 14;
    public static final int ID_F6 = 4;
    public static final int ID_F8 = 35;
}
