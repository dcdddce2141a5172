package com.vincent.caraccio;

/** Automatically generated file. DO NOT MODIFY. */
public final class R {

	public static final class attr {
	}

	public static final class drawable {
		public static final int bubble_pop = 0x7f020000;
	}

	public static final class layout {
		public static final int main = 0x7f030000;
	}

	public static final class string {
		public static final int achievement_are_you_cheating = 0x7f04000a;
		public static final int achievement_do_you_even_sleep = 0x7f040005;
		public static final int achievement_extreme = 0x7f040008;
		public static final int achievement_hardcore_gamer = 0x7f040004;
		public static final int achievement_professional_player = 0x7f040009;
		public static final int achievement_welcome_newbie = 0x7f040001;
		public static final int achievement_you_got_how_it_works = 0x7f040006;
		public static final int achievement_you_like_this_dont_you = 0x7f040002;
		public static final int achievement_youre_getting_addicted = 0x7f040003;
		public static final int achievement_youre_getting_serious = 0x7f040007;
		public static final int app_id = 0x7f040000;
		public static final int app_name = 0x7f04000d;
		public static final int leaderboard_high_score = 0x7f04000b;
		public static final int leaderboard_number_of_games_played = 0x7f04000c;
	}
}
