/*
 * Holds one nearby CAN's number, owner name and address, read directly by the adapter in this
 * package.
 */
package in.garverel.hmwssbsurvey.adapter;

public class NearCan {
	protected String cannumber;
	protected String ownername;
	protected String canaddress;


	public NearCan() {
		super();
	}

	public NearCan(String cno, String ownernm, String canadd) {
		this.cannumber=cno;
		this.ownername=ownernm;
		canaddress=canadd;
	}
}
