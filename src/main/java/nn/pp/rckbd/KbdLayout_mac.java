/*
 * Reuses the KbdLayout_104pc key definitions unchanged, overriding only the reported name.
 */
package nn.pp.rckbd;

public class KbdLayout_mac extends KbdLayout_104pc {

	public String getName() {
		return "Mac";
	}
}
