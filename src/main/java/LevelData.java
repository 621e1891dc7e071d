/**
 * Fourteen constant integer durations kept in one table, with their count fixed when the class
 * loads.
 */
public class LevelData {
	    public static final int times[] = {
	        800,
	        200,
	        600,
	        1000,
	        1000,
	        2000,
	        100,
	        150,
	        230,
	        230,
	        60,
	        600,
	        600,
	        500
	    };
	    
	    public static final int count = times.length;

}
