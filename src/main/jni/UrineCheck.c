/*
 * The native library UrineCheck: grades a strip's pads against the reference chart for
 * com.alravik.urinecheck.UrineCheck (NewCal and IsWater).
 */
#include <jni.h>
#include <math.h>

#define PADS 12
#define MAX_GRADES 7
/* The farthest, in RGB, that a pad may lie from the chart colour of its grade. */
#define MAX_DISTANCE 60.0

/* Number of grades of each pad, in the strip's order. */
static const int GRADE_COUNT[PADS] = {5, 5, 2, 4, 5, 5, 6, 7, 5, 4, 6, 4};

/* Colour (R,G,B) of each grade of each pad as it looks against a pure white reference. */
static const double CHART[PADS][MAX_GRADES][3] = {
    /* 0 vitamin C */
    {{40, 120, 170}, {90, 150, 150}, {150, 175, 120}, {195, 195, 100}, {225, 215, 90}},
    /* 1 leukocyte */
    {{235, 225, 190}, {215, 200, 190}, {190, 165, 185}, {165, 125, 175}, {135, 90, 160}},
    /* 2 nitrite */
    {{245, 240, 225}, {240, 160, 185}},
    /* 3 urobilinogen */
    {{245, 205, 175}, {240, 170, 160}, {230, 140, 150}, {215, 110, 135}},
    /* 4 protein */
    {{225, 230, 110}, {200, 220, 110}, {165, 205, 120}, {125, 185, 130}, {80, 160, 140}},
    /* 5 pH */
    {{235, 130, 60}, {225, 180, 60}, {175, 190, 70}, {100, 165, 100}, {50, 120, 140}},
    /* 6 occult blood */
    {{230, 200, 80}, {180, 190, 90}, {120, 165, 90}, {60, 120, 80}, {215, 210, 130}, {190, 205, 150}},
    /* 7 specific gravity */
    {{20, 70, 100}, {40, 90, 95}, {65, 110, 85}, {95, 125, 70}, {125, 140, 60}, {150, 150, 55}, {175, 160, 50}},
    /* 8 ketone */
    {{240, 215, 185}, {235, 180, 175}, {210, 130, 150}, {170, 80, 120}, {130, 45, 90}},
    /* 9 bilirubin */
    {{240, 230, 200}, {225, 205, 185}, {210, 180, 170}, {190, 150, 150}},
    /* 10 glucose */
    {{110, 195, 210}, {120, 190, 160}, {135, 170, 110}, {140, 140, 80}, {140, 110, 60}, {125, 80, 45}},
    /* 11 not reported */
    {{245, 245, 240}, {240, 235, 180}, {235, 220, 120}, {215, 175, 80}},
};

/*
 * The grade among the first `grades` grades of `pad` whose chart colour is nearest to rgb, or -1
 * when even the nearest is farther than MAX_DISTANCE.
 */
static int nearest_grade(int pad, const double rgb[3], int grades)
{
    int best = -1;
    double bestDistance = MAX_DISTANCE;
    for (int grade = 0; grade < grades; grade++) {
        const double *chart = CHART[pad][grade];
        double distance = sqrt((rgb[0] - chart[0]) * (rgb[0] - chart[0])
                               + (rgb[1] - chart[1]) * (rgb[1] - chart[1])
                               + (rgb[2] - chart[2]) * (rgb[2] - chart[2]));
        if (best < 0 ? distance <= bestDistance : distance < bestDistance) {
            best = grade;
            bestDistance = distance;
        }
    }
    return best;
}

/*
 * test_data: 0..2 the pad's mean B,G,R, 11..13 the white pad's B,G,R. The pad is normalised
 * against the white pad per channel before it is graded.
 */
JNIEXPORT jint JNICALL Java_com_alravik_urinecheck_UrineCheck_NewCal(JNIEnv *env, jclass cls, jdoubleArray test_data, jint index)
{
    if (index < 0 || index >= PADS) {
        return -1;
    }
    jdouble data[14];
    (*env)->GetDoubleArrayRegion(env, test_data, 0, 14, data);
    double rgb[3] = {
        data[2] * 255 / data[13],
        data[1] * 255 / data[12],
        data[0] * 255 / data[11],
    };
    return nearest_grade(index, rgb, GRADE_COUNT[index]);
}

/* True when each of the 12 pads (mean B, G, R) still shows its grade-0, dry colour. */
JNIEXPORT jboolean JNICALL Java_com_alravik_urinecheck_UrineCheck_IsWater(JNIEnv *env, jclass cls, jdoubleArray vb, jdoubleArray vg, jdoubleArray vr)
{
    jdouble b[PADS], g[PADS], r[PADS];
    (*env)->GetDoubleArrayRegion(env, vb, 0, PADS, b);
    (*env)->GetDoubleArrayRegion(env, vg, 0, PADS, g);
    (*env)->GetDoubleArrayRegion(env, vr, 0, PADS, r);
    for (int pad = 0; pad < PADS; pad++) {
        double rgb[3] = {r[pad], g[pad], b[pad]};
        if (nearest_grade(pad, rgb, 1) != 0) {
            return JNI_FALSE;
        }
    }
    return JNI_TRUE;
}
