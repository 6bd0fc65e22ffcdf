/*
 * Process entry point: main creates the holder and runs InitAndStart with the arguments, using a
 * fixed fitness of 100 and reporting the service as not already running.
 */
package Experience.Bin.Experience.Holders;

public class MySQLHolder extends SingleExternalServiceHolder {

	private static final int DEFAULT_FITNESS = 100;

	protected int GetFitness() {
		return DEFAULT_FITNESS;
	}

	@Override
	protected boolean IsServiceRunning() {
		return false;
	}
	
	public static void main(String[] args) {
		MySQLHolder app = new MySQLHolder();
		app.InitAndStart(args);
	}
}
