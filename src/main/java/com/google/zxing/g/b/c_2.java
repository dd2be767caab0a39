/*
 * Turns a bitmap with three located corner points into a square sampled grid plus the points used.
 * The public a(Map) stores any point callback from the hints, runs class e over the image and
 * passes its result to a(f). a(f) estimates a module size by measuring alternating runs between
 * the points, derives an odd grid dimension, optionally searches for a fourth point near the
 * predicted bottom-right, builds a grid-to-image transform and samples the image. The image field
 * is shared by every step, and the callback field must be set before the fourth-point search reads
 * it.
 */
package com.google.zxing.g.b;

import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.b.g;
import com.google.zxing.b.k;
import com.google.zxing.f_2;
import com.google.zxing.g.a.j;

import java.util.Map;

public class c_2 {
    /**
     * Callback taken from the hints in a(Map); it stays null when no hints were given and is
     * handed on to the fourth-point search.
     */
    private ResultPointCallback b;
    /**
     * Image that every run measurement and the sampling step read; a.e() bounds x and a.f() bounds
     * y throughout.
     */
    private final com.google.zxing.b.b_2 a;

    public c_2(com.google.zxing.b.b_2 image) {
        this.a = image;
    }

    /**
     * Measures a run from (startX, startY) toward (endX, endY), then a second run from the same
     * start along the mirrored direction, and sums them less 1.0 because both runs begin at the
     * start point. The mirrored end is clipped into the image by scaling the vector: for startX
     * 10, endX 50, startY 100, endY 120 the mirror x is -30, so scale is 10/40 = 0.25, x becomes 0
     * and y is 100 - 20*0.25 = 95. A NaN from either run makes the result NaN.
     */
    private float a(int startX, int startY, int endX, int endY) {
        int otherEndY = 0;
        float sizeOfBlackWhiteBlackRun = b(startX, startY, endX, endY);
        int otherEndX = startX - (endX - startX);
        float scale;
        if (otherEndX < 0) {
            scale = ((float) startX) / ((float) (startX - otherEndX));
            otherEndX = 0;
        } else if (otherEndX >= this.a.e()) {
            scale = ((float) ((this.a.e() - 1) - startX)) / ((float) (otherEndX - startX));
            otherEndX = this.a.e() - 1;
        } else {
            scale = 1.0f;
        }
        int mirroredY = (int) (((float) startY) - (((float) (endY - startY)) * scale));
        float scaleY;
        // When mirroredY falls outside, scaleY shrinks the x offset by the same ratio; on the low
        // side otherEndY keeps its initial 0, which is why it starts there.
        if (mirroredY < 0) {
            scaleY = ((float) startY) / ((float) (startY - mirroredY));
        } else if (mirroredY >= this.a.f()) {
            scaleY = ((float) ((this.a.f() - 1) - startY)) / ((float) (mirroredY - startY));
            otherEndY = this.a.f() - 1;
        } else {
            otherEndY = mirroredY;
            scaleY = 1.0f;
        }
        return b(startX, startY, (int) ((((float) (otherEndX - startX)) * scaleY) + ((float) startX)), otherEndY) + sizeOfBlackWhiteBlackRun - 1.0f;
    }

    /**
     * Takes the two-way measurement in both directions and treats each sum as spanning 7 modules:
     * one valid value is divided by 7, two are summed and divided by 14, e.g. 70 and 84 give
     * 154/14 = 11. If both are NaN the first branch returns NaN.
     */
    private float a(ResultPoint pattern, ResultPoint pattern2) {
        float calculateModuleSizeOneWay = a((int) pattern.a(), (int) pattern.b(), (int) pattern2.a(), (int) pattern2.b());
        float calculateModuleSizeOneWay2 = a((int) pattern2.a(), (int) pattern2.b(), (int) pattern.a(), (int) pattern.b());
        return Float.isNaN(calculateModuleSizeOneWay) ? calculateModuleSizeOneWay2 / 7.0f : Float.isNaN(calculateModuleSizeOneWay2) ? calculateModuleSizeOneWay / 7.0f : (calculateModuleSizeOneWay + calculateModuleSizeOneWay2) / 14.0f;
    }

    /**
     * The two a_2.a values are averaged with integer division and 7 added, then forced to the form
     * 4k+1. For values 20 and 22, 42/2 + 7 = 28, remainder 0, so 29. Remainder 2 steps down by
     * one, remainder 3 throws via com.google.zxing.i.a(), and remainder 1 is kept.
     */
    private static int a(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, float moduleSize) throws com.google.zxing.i {
        int dimension = (com.google.zxing.b.a.a_2.a(ResultPoint.distance(topLeft, topRight) / moduleSize) + com.google.zxing.b.a.a_2.a(ResultPoint.distance(topLeft, bottomLeft) / moduleSize)) / 2 + 7;
        switch (dimension & 3) {
            case 0:
                dimension++;
                break;
            case 2:
                dimension--;
                break;
            case 3:
                throw com.google.zxing.i.a();
            default:
                break;
        }
        return dimension;
    }

    private static com.google.zxing.b.b_2 a(com.google.zxing.b.b_2 image, k transform, int dimension) throws com.google.zxing.i {
        return com.google.zxing.b.i.a().a(image, dimension, dimension, transform);
    }

    /**
     * Pairs four grid points with four image points: grid positions 3.5 in from three corners pair
     * with topLeft, topRight and bottomLeft. Without an alignment point, the fourth image point
     * completes the parallelogram topRight - topLeft + bottomLeft and sits at dimension - 3.5 in
     * the grid. With one, the grid point moves 3 further in; dimension 29 gives 25.5 versus 22.5.
     */
    private static k a(ResultPoint topLeft, ResultPoint topRight, ResultPoint bottomLeft, ResultPoint alignment, int dimension) {
        float dimMinusThree = ((float) dimension) - 3.5f;
        float bottomRightX;
        float bottomRightY;
        float sourceBottomRightX;
        float sourceBottomRightY;
        if (alignment != null) {
            bottomRightX = alignment.a();
            bottomRightY = alignment.b();
            sourceBottomRightY = dimMinusThree - 3.0f;
            sourceBottomRightX = sourceBottomRightY;
        } else {
            bottomRightX = (topRight.a() - topLeft.a()) + bottomLeft.a();
            bottomRightY = (topRight.b() - topLeft.b()) + bottomLeft.b();
            sourceBottomRightY = dimMinusThree;
            sourceBottomRightX = dimMinusThree;
        }
        return k.a(3.5f, 3.5f, dimMinusThree, 3.5f, sourceBottomRightX, sourceBottomRightY, 3.5f, dimMinusThree, topLeft.a(), topLeft.b(), topRight.a(), topRight.b(), bottomRightX, bottomRightY, bottomLeft.a(), bottomLeft.b());
    }

    /**
     * Walks from (fromX, fromY) to (toX, toY) with integer error stepping, one step per pixel
     * along the longer axis. When the line is not steep the coordinates are swapped, so the loop
     * variable y always covers the longer axis; realX and realY swap them back for each lookup.
     */
    private float b(int fromX, int fromY, int toX, int toY) {
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (!steep) {
            int temp = toY;
            toY = toX;
            toX = temp;
            temp = fromY;
            fromY = fromX;
            fromX = temp;
        }
        int abs = Math.abs(toY - fromY);
        int abs2 = Math.abs(toX - fromX);
        // Error starts at minus half the major extent, so the minor coordinate steps near the
        // midpoint; each pass adds the minor extent.
        int error = (-abs) / 2;
        int yStep = fromY < toY ? 1 : -1;
        int xStep = fromX < toX ? 1 : -1;
        // counts black -> white -> black transitions along the line
        int state = 0;
        // yEnd is one past toY so the end pixel itself is examined.
        int yEnd = toY + yStep;
        int x = fromX;
        for (int y = fromY; y != yEnd; y += yStep) {
            int realX = steep ? x : y;
            int realY = steep ? y : x;
            // State 0 advances when this.a.a is false and state 1 when it is true. In state 2 a
            // false value returns a_2.a taken from the start to the current position.
            if ((state == 1) == this.a.a(realX, realY)) {
                if (state == 2) {
                    return com.google.zxing.b.a.a_2.a(y, x, fromY, fromX);
                }
                state++;
            }
            error += abs2;
            if (error > 0) {
                // Stops the walk once the minor coordinate has reached toX and would step past it.
                if (x == toX) {
                    break;
                }
                x += xStep;
                error -= abs;
            }
        }
        // A walk ending in state 2 is measured at the end point; any other state yields NaN.
        return state == 2 ? com.google.zxing.b.a.a_2.a(yEnd, toX, fromY, fromX) : Float.NaN;
    }

    /**
     * Averages the module sizes measured from pattern1 to each of the other two points; a NaN from
     * either pair makes the average NaN.
     */
    protected final float a(ResultPoint pattern1, ResultPoint pattern2, ResultPoint pattern3) {
        return (a(pattern1, pattern2) + a(pattern1, pattern3)) / 2.0f;
    }

    /**
     * A module size under 1.0 throws. The dimension selects a j entry, and its d() minus 7 sets
     * how far the fourth point is sought: at fraction 1 - 3/modulesBetweenCenters of the way from
     * topLeft to the parallelogram corner, so d() = 29 gives 22 and about 0.864. The search runs
     * only when that entry's b() array is non-empty. The returned points list bottomLeft first and
     * add the fourth point only if it was found.
     */
    protected final g a(f info) throws com.google.zxing.i, f_2 {
        d topLeft = info.b();
        d topRight = info.c();
        d bottomLeft = info.a();
        float moduleSize = a(topLeft, topRight, bottomLeft);
        if (moduleSize < 1.0f) {
            throw com.google.zxing.i.a();
        }
        int dimension = a(topLeft, topRight, bottomLeft, moduleSize);
        j version = j.a(dimension);
        int modulesBetweenCenters = version.d() - 7;
        a_2 alignmentPattern = null;
        if (version.b().length > 0) {
            float bottomRightX = (topRight.a() - topLeft.a()) + bottomLeft.a();
            float bottomRightY = (topRight.b() - topLeft.b()) + bottomLeft.b();
            float correction = 1.0f - (3.0f / ((float) modulesBetweenCenters));
            int estAlignmentX = (int) (((bottomRightX - topLeft.a()) * correction) + topLeft.a());
            int estAlignmentY = (int) (topLeft.b() + (correction * (bottomRightY - topLeft.b())));
            int allowance = 4;
            // Widens the search from 4 to 8 to 16 module sizes, doubling after each failure. When
            // 16 also fails, allowance becomes 32, the loop exits and alignmentPattern stays null,
            // so the parallelogram estimate is used.
            while (allowance <= 16) {
                try {
                    alignmentPattern = a(moduleSize, estAlignmentX, estAlignmentY, (float) allowance);
                    break;
                } catch (com.google.zxing.i e) {
                    allowance <<= 1;
                }
            }
        }
        k transform = a(topLeft, topRight, bottomLeft, alignmentPattern, dimension);
        com.google.zxing.b.b_2 bits = a(this.a, transform, dimension);
        ResultPoint[] points = alignmentPattern == null ? new ResultPoint[]{bottomLeft, topLeft, topRight} : new ResultPoint[]{bottomLeft, topLeft, topRight, alignmentPattern};
        return new g(bits, points);
    }

    public final g a(Map<DecodeHintType, ?> hints) throws com.google.zxing.i, f_2 {
        // Stored before detection because the fourth-point search passes this.b on; null hints
        // leave it null.
        this.b = hints == null ? null : (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        return a(new e(this.a, this.b).a(hints));
    }

    /**
     * Searches a square window of allowanceFactor times the module size around the estimate,
     * clipped to the image. For module size 4 and allowance 4 the half-width is 16, so an estimate
     * at x 10 gives the x range 0 to 26. A window narrower than 3 module sizes (here 12) on either
     * axis throws before any search. b_2 is built from the window origin, width, height, module
     * size and callback, and its a() result or exception is returned.
     */
    protected final a_2 a(float overallEstModuleSize, int estAlignmentX, int estAlignmentY, float allowanceFactor) throws com.google.zxing.i {
        int i = (int) (allowanceFactor * overallEstModuleSize);
        int max = Math.max(0, estAlignmentX - i);
        int min = Math.min(this.a.e() - 1, estAlignmentX + i);
        if (((float) (min - max)) < 3.0f * overallEstModuleSize) {
            throw com.google.zxing.i.a();
        }
        int max2 = Math.max(0, estAlignmentY - i);
        int min2 = Math.min(this.a.f() - 1, estAlignmentY + i);
        if (((float) (min2 - max2)) < 3.0f * overallEstModuleSize) {
            throw com.google.zxing.i.a();
        }
        return new b_2(this.a, max, max2, min - max, min2 - max2, overallEstModuleSize, this.b).a();
    }
}
