import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;

/** Does a device service's part: <code>DCALExample ENTRY [DCAL_CLASS]</code> builds the DCAL class
 * that the configuration entry ENTRY names in its value "dcal" (or DCAL_CLASS names) with the
 * entry's dcalClass, prints what it hands to its listener for a few seconds, and closes it. */
public class DCALExample {

	public static void main(String[] args) throws Exception {
		OSServiceConfiguration entry = new OSServiceConfiguration(args[0]);
		String dcalClass = entry.getValue("dcalClass");
		String className = (args.length > 1) ? args[1] : entry.getValue("dcal");
		IRetailDevice dcal = (IRetailDevice) Class.forName(className)
				.getConstructor(String.class, OSServiceConfiguration.class).newInstance(dcalClass, entry);
		dcal.addEventListener(new DCALEventListener() {
			public void inputAvailable(byte[] data, int len) {
				System.out.println("input: " + TraceRetailDevice.transformFromByteArray(data, 0, len));
			}

			public void statusUpdateOccurred(int status) {
				System.out.println("status: " + status);
			}
		});
		dcal.claim(1000);
		dcal.enable();
		System.out.println(dcal.getDescription(0) + " enabled");
		if (dcalClass.trim().equalsIgnoreCase("KBD")) {
			byte[] reply = new byte[1];
			dcal.writeRead(new byte[] { 'L' }, 0, 1, reply, 0, 1, 2000);
			System.out.println("LED state: " + reply[0]);
		}
		Thread.sleep(3000);
		dcal.disable();
		dcal.release();
		dcal.close();
	}
}
