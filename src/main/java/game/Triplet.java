package game;

public final class Triplet {
   /**
    * Plain holder of three ints.
    */
   int first;
   int second;
   int third;
}
