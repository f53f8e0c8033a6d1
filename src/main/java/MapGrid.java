/**
 * A 256 by 256 grid of height cells that answers collision queries for a body near a cell.
 * Positions inside a cell run from 0 to 1024. Corners 0 to 3 lie at (0,0), (1024,0), (1024,1024)
 * and (0,1024), as the shared-corner comparisons show. scoreEdge measures contact with one of the
 * four side neighbours, and scoreCircle measures contact with a diagonal neighbour's corner.
 * chooseBest scores two edge candidates and one circle candidate and reports the push height and
 * direction vector of the strongest one. compareCells ranks a cell against a side neighbour by
 * their shared corners, and updateCells recomputes each cell's triangles after corners change.
 */
public final class MapGrid
{
  public Cell[][] cells;
  /**
   * Direction vector for each of chooseBest's three candidates; the arrays are reused on every
   * call, so two calls must not overlap.
   */
  private int[][] scratchCosts = new int[3][3];
  private int[] costs = new int[3];
  public short width;
  public short height;
  public int minDiagonal;
  public int maxDiagonal;
  public int minY;
  public int maxY;
  /**
   * Triples copied into a caller's offsets array as the chosen direction: A to D by scoreEdge for
   * sides 4 to 7, and E to H by scoreCircle for corner sides 0 to 3.
   */
  public static final int[] rotationA = { 0, 724, 724 };
  public static final int[] rotationB = { -724, 0, 724 };
  public static final int[] rotationC = { 0, -724, 724 };
  public static final int[] rotationD = { 724, 0, 724 };
  public static final int[] rotationE = { 591, 591, 591 };
  public static final int[] rotationF = { -591, 591, 591 };
  public static final int[] rotationG = { -591, -591, 591 };
  public static final int[] rotationH = { 591, -591, 591 };
  
  public MapGrid()
  {
    this.cells = new Cell[256][256];
    // x + y is kept between minDiagonal and maxDiagonal, which the level's settings set. minY and
    // maxY start inverted, so the first coordinate compared against them replaces both limits.
    this.minDiagonal = Integer.MIN_VALUE;
    this.maxDiagonal = Integer.MAX_VALUE;
    this.minY = Integer.MAX_VALUE;
    this.maxY = Integer.MIN_VALUE;
  }
  
  public void clear()
  {
    for (int x = 0; x < 256; x++) {
      for (int y = 0; y < 256; y++) {
        this.cells[x][y] = null;
      }
    }
  }
  
  public final void updateCells()
  {
    for (int x = 0; x < this.cells[0].length; x++) {
      for (int y = 0; y < this.cells.length; y++) {
        if (this.cells[x][y] != null) {
          this.cells[x][y].computeTriangles();
        }
      }
    }
  }
  
  // Returns the facing corner of the diagonal neighbour, or -31744 when there is none.
  public final int neighborValue(int x, int y, int dir)
  {
    // dir 0 to 3 selects the neighbour at (x-1,y-1), (x+1,y-1), (x+1,y+1) or (x-1,y+1), and
    // returns the corner of that neighbour that touches this cell. For example, dir 0 returns
    // corner 2 of the cell to the upper left. x and y must lie from 1 to 254, or the array access
    // throws.
    switch (dir)
    {
    case 0: 
      Cell cell = this.cells[(x - 1)][(y - 1)];
      if (cell == null) {
        return -31744;
      }
      return cell.corners[2];
    case 1: 
      cell = this.cells[(x + 1)][(y - 1)];
      if (cell == null) {
        return -31744;
      }
      return cell.corners[3];
    case 2: 
      cell = this.cells[(x + 1)][(y + 1)];
      if (cell == null) {
        return -31744;
      }
      return cell.corners[0];
    case 3: 
      cell = this.cells[(x - 1)][(y + 1)];
      if (cell == null) {
        return -31744;
      }
      return cell.corners[1];
    }
    return 0;
  }
  
  public final int compareCells(int cellX, int cellY, int side)
  {
    Cell cell = this.cells[cellX][cellY];
    Object marker = null;
    
    // Sides 4 to 7 name the neighbour at y-1, x+1, y+1 and x-1. Returns 0 when both are the same
    // object, which includes both being null. It returns 2 when only the neighbour exists or it is
    // more than 30 higher at either shared corner, and 1 when only this cell exists or it is more
    // than 30 higher. Example: corner 0 at 100 against neighbour corner 3 at 140 gives 2.
    switch (side)
    {
    case 4: 
      Cell neighbor = this.cells[cellX][(cellY - 1)];
      if (cell == neighbor) {
        return 0;
      }
      if ((cell != null) && (neighbor == null)) {
        return 1;
      }
      if ((cell == null) && (neighbor != null)) {
        return 2;
      }
      if ((neighbor.corners[3] > cell.corners[0] + 30) || (neighbor.corners[2] > cell.corners[1] + 30)) {
        return 2;
      }
      if ((neighbor.corners[3] + 30 < cell.corners[0]) || (neighbor.corners[2] + 30 < cell.corners[1])) {
        return 1;
      }
      return 0;
    case 5: 
      neighbor = this.cells[(cellX + 1)][cellY];
      if (cell == neighbor) {
        return 0;
      }
      if ((cell != null) && (neighbor == null)) {
        return 1;
      }
      if ((cell == null) && (neighbor != null)) {
        return 2;
      }
      if ((neighbor.corners[0] > cell.corners[1] + 30) || (neighbor.corners[3] > cell.corners[2] + 30)) {
        return 2;
      }
      if ((neighbor.corners[0] + 30 < cell.corners[1]) || (neighbor.corners[3] + 30 < cell.corners[2])) {
        return 1;
      }
      return 0;
    case 6: 
      neighbor = this.cells[cellX][(cellY + 1)];
      if (cell == neighbor) {
        return 0;
      }
      if ((cell != null) && (neighbor == null)) {
        return 1;
      }
      if ((cell == null) && (neighbor != null)) {
        return 2;
      }
      if ((neighbor.corners[0] > cell.corners[3] + 30) || (neighbor.corners[1] > cell.corners[2] + 30)) {
        return 2;
      }
      if ((neighbor.corners[0] + 30 < cell.corners[3]) || (neighbor.corners[1] + 30 < cell.corners[2])) {
        return 1;
      }
      return 0;
    case 7: 
      neighbor = this.cells[(cellX - 1)][cellY];
      if (cell == neighbor) {
        return 0;
      }
      if ((cell != null) && (neighbor == null)) {
        return 1;
      }
      if ((cell == null) && (neighbor != null)) {
        return 2;
      }
      if ((neighbor.corners[1] > cell.corners[0] + 30) || (neighbor.corners[2] > cell.corners[3] + 30)) {
        return 2;
      }
      if ((neighbor.corners[1] + 30 < cell.corners[0]) || (neighbor.corners[2] + 30 < cell.corners[3])) {
        return 1;
      }
      return 0;
    }
    return 0;
  }
  
  public int scoreCircle(int cellX, int cellY, int pointX, int pointY, int height, int scale, int side, int[] offsets)
  {
    int result = 0;
    // Both squares are divided by 1024. For example, scale 512 gives radiusSq 256, and a point at
    // (256,0) for side 0 gives distSq 64, so the root is taken of 192.
    int radiusSq = scale * scale >> 10;
    switch (side)
    {
    // Each side measures the point's distance from one corner of the cell. Only when that distance
    // is inside the radius are offsets overwritten and a height returned; otherwise the result is
    // 0. A missing neighbour yields -31744 from neighborValue, which makes the result far too low
    // to be chosen.
    case 0: 
      int distSq = pointX * pointX + pointY * pointY >> 10;
      if (distSq < radiusSq)
      {
        int root = FixedMath.sqrt(radiusSq - distSq);
        
        int neighbor = neighborValue(cellX, cellY, 0);
        offsets[0] = rotationE[0];
        offsets[1] = rotationE[1];
        offsets[2] = rotationE[2];
        
        result = neighbor + root - height;
      }
      break;
    case 1: 
      int dx = 1024 - pointX;
      distSq = dx * dx + pointY * pointY >> 10;
      if (distSq < radiusSq)
      {
        int root = FixedMath.sqrt(radiusSq - distSq);
        
        int neighbor = neighborValue(cellX, cellY, 1);
        offsets[0] = rotationF[0];
        offsets[1] = rotationF[1];
        offsets[2] = rotationF[2];
        
        result = neighbor + root - height;
      }
      break;
    case 2: 
      dx = 1024 - pointX;
      int dy = 1024 - pointY;
      distSq = dx * dx + dy * dy >> 10;
      if (distSq < radiusSq)
      {
        int root = FixedMath.sqrt(radiusSq - distSq);
        int neighbor = neighborValue(cellX, cellY, 2);
        
        offsets[0] = rotationG[0];
        offsets[1] = rotationG[1];
        offsets[2] = rotationG[2];
        
        result = neighbor + root - height;
      }
      break;
    case 3: 
      dy = 1024 - pointY;
      distSq = pointX * pointX + dy * dy >> 10;
      if (distSq < radiusSq)
      {
        int root = FixedMath.sqrt(radiusSq - distSq);
        
        int neighbor = neighborValue(cellX, cellY, 3);
        offsets[0] = rotationH[0];
        offsets[1] = rotationH[1];
        offsets[2] = rotationH[2];
        
        result = neighbor + root - height;
      }
      break;
    }
    return result;
  }
  
  public int scoreEdge(int cellX, int cellY, int pointX, int pointY, int height, int scale, int side, int mode, int[] offsets)
  {
    Cell cell = null;
    switch (side)
    {
    // Takes the side neighbour and lets it write the triangle vector for that side into offsets;
    // without a neighbour the result is -31744.
    case 4: 
      cell = this.cells[cellX][(cellY - 1)];
      if (cell != null) {
        cell.getTriangle(2, offsets);
      }
      break;
    case 5: 
      cell = this.cells[(cellX + 1)][cellY];
      if (cell != null) {
        cell.getTriangle(3, offsets);
      }
      break;
    case 6: 
      cell = this.cells[cellX][(cellY + 1)];
      if (cell != null) {
        cell.getTriangle(0, offsets);
      }
      break;
    case 7: 
      cell = this.cells[(cellX - 1)][cellY];
      if (cell != null) {
        cell.getTriangle(1, offsets);
      }
      break;
    }
    if (cell == null) {
      return -31744;
    }
    switch (mode)
    {
    case 0: 
      // Mode 0 moves the point back along the scaled vector. While it stays inside this cell,
      // there is no contact. Otherwise it wraps into the neighbour's local range with
      // (d+1024)%1024 and returns how far the height lies below that ground, or 0 when it is not
      // below.
      int dx = pointX - (scale * offsets[0] >> 10);
      int dy = pointY - (scale * offsets[1] >> 10);
      int dz = height - (scale * offsets[2] >> 10);
      if ((0 <= dx) && (dx < 1024) && (0 <= dy) && (dy < 1024)) {
        return 0;
      }
      short groundHeight = cell.interpolate((dx + 1024) % 1024, (dy + 1024) % 1024);
      if (dz < groundHeight) {
        return groundHeight - dz;
      }
      break;
    case 1: 
      return 0;
    case 2: 
      // Mode 2 uses the distance to the shared edge and the neighbour's height on the far side of
      // that edge. Beyond scale there is no contact; within scale the result is edge height plus
      // the root minus height, and the side's vector is copied into offsets.
      int edgeDist = 1024;
      short edgeHeight = 0;
      int[] rotation = rotationA;
      switch (side)
      {
      case 4: 
        edgeDist = pointY;
        edgeHeight = cell.interpolate(pointX, 1024);
        rotation = rotationA;
        break;
      case 5: 
        edgeDist = 1024 - pointX;
        edgeHeight = cell.interpolate(0, pointY);
        rotation = rotationB;
        break;
      case 6: 
        edgeDist = 1024 - pointY;
        edgeHeight = cell.interpolate(pointX, 0);
        rotation = rotationC;
        break;
      case 7: 
        edgeDist = pointX;
        edgeHeight = cell.interpolate(1024, pointY);
        rotation = rotationD;
      }
      if (edgeDist > scale) {
        return 0;
      }
      // Example: scale 512 and edgeDist 0 give sqrt(262144 >> 10) = 512.
      int root = FixedMath.sqrt(scale * scale - edgeDist * edgeDist >> 10);
      
      offsets[0] = rotation[0];
      offsets[1] = rotation[1];
      offsets[2] = rotation[2];
      
      return edgeHeight + root - height;
    }
    return 0;
  }
  
  public void chooseBest(int scale, int height, int cellX, int cellY, int pointX, int pointY, int[] edgeSides, int[] edgeModes, int circleSide, int[] corners, int[] result)
  {
    int baseHeight = height;
    
    // By default the height is unchanged and index 3 means no correction.
    result[0] = baseHeight;
    result[1] = 3;
    for (int k = 0; k < 2; k++) {
      this.costs[k] = scoreEdge(cellX, cellY, pointX, pointY, baseHeight, scale, edgeSides[k], edgeModes[k], this.scratchCosts[k]);
    }
    int best;
    // Takes the larger edge cost, and a tie selects edge 1. The circle wins only if it beats that
    // cost by more than 64.
    if (this.costs[0] > this.costs[1]) {
      best = 0;
    } else {
      best = 1;
    }
    this.costs[2] = scoreCircle(cellX, cellY, pointX, pointY, baseHeight, scale, circleSide, this.scratchCosts[2]);
    if (this.costs[best] + 64 < this.costs[2]) {
      best = 2;
    }
    // A correction applies only above 30. Example: costs 40, 10 and 120 pick edge 0 first, then
    // the circle, since 40+64 is below 120, giving result height+120 and index 2.
    if (this.costs[best] > 30)
    {
      corners[0] = this.scratchCosts[best][0];
      corners[1] = this.scratchCosts[best][1];
      corners[2] = this.scratchCosts[best][2];
      
      result[0] = (baseHeight + this.costs[best]);
      result[1] = best;
    }
  }
}
