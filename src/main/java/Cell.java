/**
 * A map cell spanning 1024 local units per side, with four corner heights and one or two planes
 * derived from them.
 */
public final class Cell {
    /** four corner heights. */
    public short[] corners = new short[4];

    /** split mode: 0 = one plane, otherwise bit 0 picks the diagonal that splits the cell into two planes. */
    public int orientation = 0;

    /** steering grip from the high nibble of the grip byte, in 128-unit steps (1024 = full grip). */
    public int grip;

    /** rolling friction from the signed low nibble of the grip byte, scaled by 512. */
    public int friction;

    /** one or two plane vectors of three components each. */
    private short[][] normals;

    public Cell(Cell source) {
        this.corners[0] = source.corners[0];
        this.corners[1] = source.corners[1];
        this.corners[2] = source.corners[2];
        this.corners[3] = source.corners[3];
        this.orientation = source.orientation;
        this.grip = source.grip;
        this.friction = source.friction;
        // Copies the plane vectors element by element, so a copy's planes can be recomputed
        // without touching the source. The source must already have its normals array.
        this.normals = new short[source.normals.length][source.normals[0].length];
        for (int i = 0; i < normals.length; i++) {
            for (int j = 0; j < source.normals[0].length; j++) {
                normals[i][j] = source.normals[i][j];
            }
        }
    }

    public Cell(int[] tileCorners, int surface, int gripByte, int region, int cellIndex) {
        this.corners[0] = (short) tileCorners[0];
        this.corners[1] = (short) tileCorners[1];
        this.corners[2] = (short) tileCorners[2];
        this.corners[3] = (short) tileCorners[3];
        this.orientation = surface;

        // Any nonzero value in bits 0-1 splits the cell and needs a second plane vector.
        if ((this.orientation & 3) != 0) {
            this.normals = new short[2][3];
        } else {
            this.normals = new short[1][3];
        }
        // decode the grip byte: the high bits give the grip, the low nibble a signed friction
        this.grip = gripByte >> 4 << 7;
        // Example: gripByte 0x35 gives grip 3 << 7 = 384 and friction nibble 5, later scaled
        // to 2560.
        this.friction = gripByte & 0xF;
        // Sign-extends the nibble, so 8..15 become -8..-1. For example, 0xF becomes -1 and scales
        // to -512.
        if ((friction & 0x08) != 0) {
            friction = friction | 0xFFFFFFF0;
        }
        friction <<= 9;
        
        // Nibble 7 (7 * 512 = 3584) is remapped to 12000.
        if (friction == 3584) {
            friction = 12000;
        }
        
        // A friction of 12000, including remapped nibble 7, always carries zero grip.
        if (friction == 12000) {
            grip = 0;
        }
        
        // Nibble 8 (-8 * 512) is doubled to -8192.
        if (friction == -4096) {
            friction = -8192;
        }
    }

    /**
     * Classify a cell-local point into one of the four triangles
     * bounded by the diagonals of the cell.
     */
    public static final int quadrantOf(int nXrel, int nYrel) {
        // Expects 0..1024 coordinates. A point on x == y falls to 2 or 3, and one on x + y == 1024
        // falls to 1 or 2. Example: (800, 100) gives 0 and (900, 500) gives 1.
        if (nXrel > nYrel) {
            if (nXrel < 1024 - nYrel) return 0;
            else                  return 1;
        } 
        else if (nXrel < 1024 - nYrel) return 3;
        else                  return 2;
    }

    /** copy the plane vector for triangle nWhichTriangle into plVec. */
    public final void getTriangle(int nWhichTriangle, int[] plVec) {
        // With one plane every triangle shares normals[0]. An index outside 0..3 leaves plVec
        // unchanged.
        if ((orientation & 3) == 0) {
            plVec[0] = normals[0][0];
            plVec[1] = normals[0][1];
            plVec[2] = normals[0][2];
            return;
        }
        
        // An odd orientation splits along x == y: triangles 0 and 1 use plane 0, and 2 and 3 use
        // plane 1.
        if ((orientation & 1) == 1) {
            switch (nWhichTriangle) {
                case 0:
                case 1:
                    plVec[0] = normals[0][0];
                    plVec[1] = normals[0][1];
                    plVec[2] = normals[0][2];
                    break;
                case 2:
                case 3:
                    plVec[0] = normals[1][0];
                    plVec[1] = normals[1][1];
                    plVec[2] = normals[1][2];
                    break;
            }
        } 
        else switch (nWhichTriangle) {
                case 0:
                case 3:
                    plVec[0] = normals[0][0];
                    plVec[1] = normals[0][1];
                    plVec[2] = normals[0][2];
                    break;
                case 1:
                case 2:
                    plVec[0] = normals[1][0];
                    plVec[1] = normals[1][1];
                    plVec[2] = normals[1][2];
                    break;
            }
    }

    // compute the plane vectors for this cell.
    public final void computeTriangles() {
        // Corner 0 sits at (0,0), 1 at (1024,0), 2 at (1024,1024) and 3 at (0,1024). getTriangle
        // returns the stored vectors, so call this again after the corners change.
        if ((orientation & 3) == 0) {
            FixedMath.crossNormalized(new short[]{1024, 0, (short) (corners[1] - corners[0])}, new short[]{0, 1024, (short) (corners[3] - corners[0])}, normals[0]);
        } 
        else if ((orientation & 1) == 1) {
            FixedMath.crossNormalized(new short[]{0, 1024, (short) (corners[2] - corners[1])}, new short[]{(short) (-1024), 0, (short) (corners[0] - corners[1])}, normals[0]);
            FixedMath.crossNormalized(new short[]{0, (short) (-1024), (short) (corners[0] - corners[3])}, new short[]{1024, 0, (short) (corners[2] - corners[3])}, normals[1]);
        } 
        else {
            FixedMath.crossNormalized(new short[]{1024, 0, (short) (corners[1] - corners[0])}, new short[]{0, 1024, (short) (corners[3] - corners[0])}, normals[0]);
            FixedMath.crossNormalized(new short[]{(short) (-1024), 0, (short) (corners[3] - corners[2])}, new short[]{0, (short) (-1024), (short) (corners[1] - corners[2])}, normals[1]);
        }
    }

    /** bilinear interpolation of corner heights at cell-local (nXrel, nYrel). */
    public final short interpolate(int nXrel, int nYrel) {
        int sw = corners[0];
        int se = corners[1];
        int nw = corners[2];
        int ne = corners[3];

        if ((orientation & 3) != 0) {
            if ((orientation & 1) == 1) {
                // On a split cell one corner is replaced so all four lie on the plane of the half
                // holding the point. The bilinear blend below then stays on that plane.
                if (nXrel > nYrel) ne = nw + (sw - se);
                else               se = nw + (sw - ne);
            } 
            else if (nXrel < 1024 - nYrel) nw = se + (ne - sw);
            else               sw = se + (ne - nw);
        }

        // The >> 10 divides by the cell size. Example: nXrel 512, sw 0, se 100 gives west 50.
        int west  = sw + ((nXrel * (se - sw)) >> 10);
        int east  = ne + ((nXrel * (nw - ne)) >> 10);
        int nZret = west + ((nYrel * (east - west)) >> 10);

        // Values outside the short range wrap on the cast.
        return (short) nZret;
    }
}
