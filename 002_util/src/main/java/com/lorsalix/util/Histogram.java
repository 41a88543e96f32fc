/*
 * Collects long values into an ordered list of bins, each covering a low..high span with a count,
 * and keeps the number of bins within a limit by merging neighbors. add_data either counts the
 * value in the bin that holds it or inserts a new bin in order, then trims. trim merges the
 * adjacent pair whose combined span, capped by range_limit, is smallest, and breaks ties by the
 * smallest combined count. log_it swaps in the logging limits, reduces the bins for good, then
 * restores range_limit. Entry reads the outer bin_width and range_limit, so changing them affects
 * later inserts and merges.
 */
package com.lorsalix.util;

import java.util.Vector;

import org.w3c.dom.Node;

public class Histogram extends Vector	{
	private static final long serialVersionUID = 1144750745486831300L;

	public static final String version_string = "$Id: Histogram.java,v 1.7 2007/04/27 16:15:52 jsample Exp $";

	public static final String max_bins_XMLTag = "max_bins";
	public static final int max_bins_default = 1000;
	public static final int max_bins_min = 0;
	public static final String max_bins_text = 
		"The maximum number of histogram bins to allow while collecting data.  Optional, default: " + max_bins_default + ".";
	public static final String max_bins_log_XMLTag = "max_bins_log";
	public static final int max_bins_log_min = 1;
	public static final String max_bins_log_text = 
		"The maximum number of histogram bins to show when the log() function is called (the number of bins is reduced at that time).  Optional, default is " + max_bins_XMLTag + ".";
	public static final String range_limit_XMLTag = "range_limit";
	public static final int range_limit_default = 0;
	public static final int range_limit_min = 0;
	public static final String range_limit_text = 
		"The range function limit for merging used to keep the histogram within the bin count limit while collecting data." +
		"  Cells are trimmed by finding adjacent cells in the ordered list whose combined range (primary consideration) and sum (secondary consideration) are smallest." +
		"  This value limits the returned range value so that merges of cells that exceed the specified limit are considered equal." +
		"  Thus, a value of one removes the combined cell range from consideration.  A value of zero disables the range limiting.  Optional, default: " + range_limit_default + ".";
	public static final String range_limit_log_XMLTag = "range_limit_log";
	public static final int range_limit_log_min = 0;
	public static final String range_limit_log_text = 
		"The range function limit (see " + range_limit_XMLTag + ") for merging applied only when the log() function is called and the number of bins is reduced by the "
			+ max_bins_log_XMLTag + " value.  Optional, default is " + range_limit_XMLTag + ".";
	public static final String bin_width_XMLTag = "bin_width";
	public static final int bin_width_default = 0;
	public static final int bin_width_min = 0;
	public static final String bin_width_text = 
		"The initial width of each histogram bin.  A new bin's low and high values are set to contain the observed data value in a regularly spaced linear scaled histogram." +
		"  Optional, default: " + bin_width_default + ".";

	public int max_bins;
	public int max_bins_log;
	public long range_limit;
	public long range_limit_log;
	public long bin_width;

	/**
	 * Cleared only by the XML constructor, when parsing reports errors or leaves max_bins at zero.
	 */
	protected boolean is_valid;

	public Histogram()	{
		this(max_bins_default, range_limit_default, bin_width_default);
	}
	public Histogram(int max_bins)	{
		this(max_bins, range_limit_default, bin_width_default);
	}
	public Histogram(int max_bins, long range_limit)	{
		this(max_bins, range_limit, bin_width_default);
	}
	public Histogram(int max_bins, long range_limit, long bin_width)	{
		// A non-positive max_bins becomes 1000, and a non-positive bin_width becomes 0, which
		// starts each new bin as a single value.
		this.max_bins = (max_bins > 0) ? max_bins : max_bins_default;
		this.max_bins_log = this.max_bins;
		this.range_limit = range_limit;
		this.range_limit_log = this.range_limit;
		this.bin_width = (bin_width > 0) ? bin_width : bin_width_default;
		this.is_valid = true;
	}

	public Histogram(Node init_node)	{
		this();
		// -1 marks these as not given, so after parsing they take the parsed max_bins and
		// range_limit instead of the constructor defaults.
		max_bins_log = -1;
		range_limit_log = -1;

		XMLSupport proxy = new XMLSupport(this);
		int errorCount = proxy.parseInitNode(init_node);

		if ((errorCount > 0) || (max_bins == 0))	{
			is_valid = false;
		}

		if (max_bins_log < 0)	{
			max_bins_log = max_bins;
		}
		if (range_limit_log < 0)	{
			range_limit_log = range_limit;
		}
	}

	public synchronized boolean get_is_valid()	{
		return is_valid;
	}

	public synchronized void set_range_limit(long range_limit)	{
		this.range_limit = range_limit;
	}
	public synchronized long get_range_limit()	{
		return range_limit;
	}

	public synchronized void set_range_limit_log(long range_limit_log)	{
		this.range_limit_log = range_limit_log;
	}
	public synchronized long get_range_limit_log()	{
		return range_limit_log;
	}

	public synchronized void log_it()	{
		log_it(Logger.Significant, "");
	}

	public synchronized void log_it(String prefix)	{
		log_it(Logger.Significant, prefix);
	}

	public synchronized void log_it(int level, String prefix)	{
		long save_range_limit = range_limit;

		// Trims only when there are more bins than max_bins_log; range_limit is swapped so that
		// Entry.range caps spans with the logging limit during these merges.
		if (max_bins_log < elementCount)	{
			Logger.LogIt(level, prefix + "Histgram original bin count: " + elementCount);
			range_limit = range_limit_log;
			trim_size(max_bins_log);
		}

		Logger.LogIt(level, prefix + "Histgram bin count: " + elementCount);
		for (int i = 0; i < elementCount; i++)	{
			Entry e = (Entry) elementData[i];
			Logger.LogIt(level, prefix + e.toString());
		}

		// Only range_limit is restored; the bins merged above stay merged.
		range_limit = save_range_limit;
	}

	/**
	 * Bins are ordered and do not overlap, so the first bin with value <= high either holds the
	 * value or lies wholly above it. With bins [1-5] and [10-15], the value 7 inserts a new bin at
	 * index 1, and the value 12 increments the second bin.
	 */
	public synchronized void add_data(long value)	{
		for (int i = 0; i < elementCount; i++)	{
			Entry e = (Entry) elementData[i];
			if (value < e.low)	{
				add(i, new Entry(value));
				// trim first-fit
				while (elementCount > max_bins)	{
					trim();
				}
				return;
			} else if (value <= e.high)	{
				e.count++;
				return;
			}
		}
		add(new Entry(value));
		trim_size(max_bins);
	}

	/**
	 * A non-positive num_bins empties the histogram instead of trimming it.
	 */
	public synchronized void trim_size(int num_bins)	{
		if (num_bins > 0)	{
			while (elementCount > num_bins)	{
				trim();
			}
		} else	{
			clear();
		}
	}

	/**
	 * Needs at least two bins; because the comparison is strict, the earliest pair wins a full
	 * tie. With bins [0]:9, [1]:9, [10]:1 and range_limit 0, the spans are 1 and 9, so [0] and [1]
	 * merge. With range_limit 1 both spans cap to 1, the counts 18 and 10 decide, and [1-10]:10
	 * results.
	 */
	private synchronized void trim()	{
		Entry eLow = (Entry) elementData[0];
		Entry eHigh = (Entry) elementData[1];
		int index = 0;
		long range = eHigh.range(eLow);
		long sum = eHigh.sum(eLow);
		Entry eLast = eHigh;
		for (int i = 2; i < elementCount; i++)	{
			Entry eCur = (Entry) elementData[i];
			long rnew = eCur.range(eLast);
			if (range > rnew)	{
				eLow = eLast;
				eHigh = eCur;
				range = rnew;
				sum = eHigh.sum(eLow);
				index = i - 1;
			} else if (range == rnew)	{
				long snew = eCur.sum(eLast);
				if (sum > snew)	{
					range = rnew;
					eLow = eLast;
					eHigh = eCur;
					sum = snew;
					index = i - 1;
				}
			}
			eLast = eCur;
		}
		// eHigh absorbs eLow and eLow's slot is removed, so the merged bin shifts down to index
		// and the order holds.
		eHigh.combineWith(eLow);
		remove(index);
	}

	/**
	 * An entry in the histogram. 
	 */
	public class Entry	{
		public long low;
		public long high;
		public long count;

		/**
		 * Make a new entry with the given value. 
		 *
		 * @param value The value for the new Entry.
		 */
		public Entry(long value)	{
			// With bin_width 10, the value 25 gives [20-29]. The value -3 gives -3/10 = 0 under
			// truncating division; its nonzero remainder moves it down to bin -1, giving
			// [-10..-1]. The value -10 has no remainder and stays in bin -1.
			this.low = value;
			this.high = value;
			this.count = 1;
			if (bin_width > 0)	{
				long logical_bin = value / bin_width;
				if ((value < 0) && ((value % bin_width) != 0))	{
					logical_bin--;
				}
				this.low = (logical_bin * bin_width);
				this.high = this.low + (bin_width - 1);
			}
		}

		/**
		 * Span of the union of both bins, capped at range_limit when that is positive, so any
		 * merges wider than the cap look equally wide and trim falls back to comparing counts.
		 */
		public synchronized long range(Entry entry)	{
			long low_range = low;
			if (low_range > entry.low)	{
				low_range = entry.low;
			}
			long high_range = high;
			if (high_range < entry.high)	{
				high_range = entry.high;
			}
			long retVal = high_range - low_range;
			if ((range_limit > 0) && (retVal > range_limit))	{
				retVal = range_limit;
			}
			return retVal;
		}

		public synchronized long sum(Entry entry)	{
			return count + entry.count;
		}

		/**
		 * Takes the union of both spans and adds the counts; trim calls this only on adjacent
		 * bins, so no other bin falls inside the new span.
		 */
		public synchronized void combineWith(Entry entry)	{
			if (low > entry.low)	{
				low = entry.low;
			}
			if (high < entry.high)	{
				high = entry.high;
			}
			count += entry.count;
		}

		/**
		 * A single-value bin prints as "Bin[7]", and a wider one prints as "Bin[20-29]".
		 */
		public synchronized String binLabel()	{
			if (low == high)	{
				return "Bin[" + low + "]";
			}
			return "Bin[" + low + "-" + high + "]";
		}

		public synchronized String toString()	{
			return binLabel() + ": " + count;
		}
	}
}
