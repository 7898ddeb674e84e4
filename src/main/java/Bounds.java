public class Bounds {
   short x;
   short y;
   /**
    * width and height are bytes, so each holds at most 127.
    */
   byte width;
   byte height;

   Bounds(){}

   Bounds(short x, short y, byte width, byte height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
   }
}
