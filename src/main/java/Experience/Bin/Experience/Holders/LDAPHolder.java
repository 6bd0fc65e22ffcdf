/*
 * Process entry point: main creates the holder and runs InitAndStart with the arguments, using a
 * fixed fitness of 100 and reporting the service as not already running.
 */
package Experience.Bin.Experience.Holders;

public class LDAPHolder extends SingleExternalServiceHolder {

	private static final int DEFAULT_FITNESS = 100;

	@Override
	protected boolean IsServiceRunning() {
		return false;
	}
	
	protected int GetFitness() {
		return DEFAULT_FITNESS;
	}
	
	public static void main(String[] args) {
		LDAPHolder app = new LDAPHolder();
		app.InitAndStart(args);

	}

}
