package com.lorsalix.util;

import java.util.Random;

//
// Class used to simulate non-uniform
// clocks.
//

public class RandomizedTime

{
  public final static long DefaultBias = 0;
  public final static long DefaultMaxError = 1000;
  public static final String version_string =
  "$Id: RandomizedTime.java,v 1.3 2007/04/27 16:15:55 devuser Exp $";

  protected long bias;     // Bias is added to time
  protected long max_error;
  protected Random random; // Lazily initialized
  protected long seed;
  protected long time_last;
  protected long time_rand;

  public RandomizedTime()

  {
    this( DefaultBias, DefaultMaxError, System.currentTimeMillis());
  } // end of RandomizedTime()
  public RandomizedTime( final long max_error )

  {
    this( DefaultBias, max_error, System.currentTimeMillis());
  } // end of RandomizedTime( max_error )
  public RandomizedTime( final long bias, final long max_error, final long seed )

  {
    this.bias = bias;
    this.max_error = max_error;
    this.random = null;
    this.seed = seed;
    this.time_last = 0;
    this.time_rand = 0;
  } // end of RandomizedTime( bias, max_error, seed )
  /**
   * The first call only anchors the clock and returns millisec+bias with no error. Later calls add
   * the elapsed time plus an error in [-max_error, max_error], clamped at zero. With last input
   * 5000, output 5000 and input 5300, an error of -400 keeps the output at 5000.
   */
  public synchronized long randomize( final long millisec )

  {
    if (random == null)
    { random = new Random(seed);
      time_last = millisec; // bias must always be added to time_rand
      time_rand = millisec + bias;
      return time_rand;
    } // end of block where this is the first time a random number is requested
//
// Extend time_rand by elapsed time between now
// and the last time, and by an error contribution.
//
// For times after the last one, guarantee that the
// new time is no earlier than the previous time.
//
    long delta =  millisec - time_last;
    // An input earlier than the last one leaves the state unchanged and returns a value no later
    // than the last output.
    if (delta < 0) 
    { delta += error();
      if (delta > 0) delta = 0; // never go past the last randomized time
      return time_rand + delta;
    } // end of block where this time is before the last_time
    delta += error();
    if (delta < 0) delta = 0; // Avoid going back in time later
    time_last = millisec;
    time_rand += delta;
    return time_rand;
  } // end of randomize( millisec )
  /**
   * Valid only after the first randomize, which creates the generator.
   */
  public synchronized long error()

  {
    // factor lies in [-1, 1). With max_error 1000 the error ranges from -1000 to 1000.
    double factor = 2.0 * random.nextDouble() - 1;
    return Math.round(factor*max_error);
  } // end of error()
} // end of public class RandomizedTime
