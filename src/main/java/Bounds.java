public class Bounds {
   short posX;
   short posY;
   /**
    * sizeW and height are bytes, so each holds at most 127.
    */
   byte sizeW;
   byte height;

   Bounds(){}

   Bounds(short x, short y, byte width, byte height) {
        this.posX = x;
        this.posY = y;
        this.sizeW = width;
        this.height = height;
   }
}
