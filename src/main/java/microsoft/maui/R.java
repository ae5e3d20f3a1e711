package microsoft.maui;

public final class R
{
	public static final class id
	{

		// aapt resource value: 0x7f0a0160
		public static final int maui_custom_view_target_running_callbacks_tag;
		static
		{
			maui_custom_view_target_running_callbacks_tag = 2131362144;
		}
	}
	public static final class string
	{

		// aapt resource value: 0x7f1200c6
		public static final int maui_empty_unused = 2131886278;
	}
}
