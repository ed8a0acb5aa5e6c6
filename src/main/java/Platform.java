/**
 * Holds a user name and a session token, both private and starting empty; isConfigured returns
 * true only when each of them is non-null and not empty. The static initializer builds a text id
 * array and a service path array as locals.
 */
public final class Platform {
   private static String userName = "";
   private static String sessionToken = "";

   static {
      // Text ids and service paths; built here but not used further.
      int[] textIds = new int[]{334, 335, 337, 338, 340, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 336, 341, -1, 475};
      String[] paths = new String[]{"/reg/newAccount", "/account/login", "/cafe/createCafe", "/avatar/createAvatar", "/cafe/joinCafe", "/cafe/joinCafe", "/avatar/updateAvatar", "/cafe/getCafe", "/avatar/getAvatar", "/stats/reportStats", "/stats/getLeaderBoardList", "/stats/getLeaderBoard", "/cafe/getTrophyNames", "/misc/getHotChocolate", "/account/login"};
   }

   public static boolean isConfigured() {
      return sessionToken != null && !sessionToken.equals("") && userName != null && !userName.equals("");
   }
}
