/**
 * Keeps the game's defaults as public static fields with no methods, so any class reads or assigns
 * a value directly and every reader shares one program-wide copy. Each value is set once when the
 * class initializes; later writes take effect everywhere at once. Nothing here checks ranges,
 * clamps or stores a value, so whatever is written reaches its readers unchanged. The class is
 * final and holds no instance fields, so creating an instance adds no state.
 */
final class GameSettings {
        /**
         * The default screen is 320 by 240 pixels. MenuPage uses the literals 320 and 240 for its
         * bubble clamping and its bottom fill rather than reading these two fields, so changing
         * them alone leaves those limits as they are.
         */
        public static int screenWidth = 320;
        public static int screenHeight = 240;
        public static boolean soundEnabled = true;
        /**
         * Both start at zero, the first position; nothing here ties scrollOffset to cursorIndex or
         * limits either to a list length.
         */
        public static int scrollOffset = 0;
        public static int cursorIndex = 0;
        public static boolean musicEnabled = true;
        public static boolean debugMode = false;
        public static boolean vibrationEnabled = true;
        public static boolean fullscreen = false;
        public static boolean paused = false;
        public static boolean showHints = true;
        public static boolean tutorialActive = false;
        public static boolean networkEnabled = false;
        /**
         * Flags in this table are independent booleans: turning one on never sets, clears or
         * checks another, so related switches such as cheatsEnabled and allowCheats, or showFps
         * and showFrameRate, must each be set on their own.
         */
        public static boolean cheatsEnabled = false;
        /**
         * Fifteen is only a starting value; nothing prevents zero or a negative count, so readers
         * must check the range themselves.
         */
        public static int maxLives = 15;
        public static boolean autoSave = true;
        /**
         * Starts at 1 rather than 0, so code that uses it directly as a zero-based array index
         * would skip the first entry.
         */
        public static int startLevel = 1;
        public static boolean godMode = false;
        public static boolean invertY = false;
        public static boolean showFps = false;
        public static boolean shadowsEnabled = true;
        public static boolean muteOnBlur = false;
        /**
         * Timeout and delay values are plain ints with no unit checked here; a zero or negative
         * value is accepted as is.
         */
        public static int pingTimeoutMs = 3000;
        public static boolean smoothScroll = true;
        public static boolean idleKick = false;
        public static boolean spectatorMode = false;
        public static boolean logToFile = false;
        public static boolean wrapAround = true;
        public static int tileSize = 16;
        public static boolean allowRespawn = false;
        public static boolean reconnecting = false;
        /**
         * frameDelayMs and reconnectDelayMs share the default 1000 but are separate fields, so
         * changing one leaves the other at its old value.
         */
        public static int frameDelayMs = 1000;
        public static int reconnectDelayMs = 1000;
        public static boolean touchControls = true;
        /**
         * The key codes are distinct negative numbers, with noKeyCode at -1 among them;
         * comparisons against these fields only work while each stays unique, since two fields set
         * to the same number can no longer be told apart.
         */
        public static int keyLeftCode = -6;
        public static int keyRightCode = -7;
        public static int keyUpCode = -5;
        public static int noKeyCode = -1;
        public static int keyFireCode = -2;
        public static int keyBombCode = -3;
        public static int keySelectCode = -4;
        public static boolean vibrateOnHit = false;
        public static boolean invertSound = false;
        public static boolean showTitle = true;
        public static boolean lockCamera = false;
        public static boolean alwaysRun = false;
        /**
         * Score and coin totals start at zero on each class initialization; nothing in this class
         * saves or restores them.
         */
        public static int hiScore = 0;
        public static int coinCount = 0;
        /**
         * An 8 by 8 default grid gives 64 cells; rows and columns are set separately, so a square
         * grid is not enforced.
         */
        public static int gridColumns = 8;
        public static int gridRows = 8;
        public static boolean showMinimap = true;
        public static boolean hideHud = false;
        public static boolean retryOnFail = false;
        /**
         * Starts at 50 with no bounds checked, so any int, negative ones included, can be stored.
         */
        public static int volumeLevel = 50;
        public static boolean showCredits = false;
        public static boolean lowGraphics = false;
        /**
         * spriteSize 32 is twice tileSize 16 by default, but the two are independent fields, so
         * nothing keeps that ratio if one of them changes.
         */
        public static int spriteSize = 32;
        public static int animSpeed = 10;
        public static boolean showTimer = false;
        /**
         * playerCount starts at 1 and maxPlayers at 4; nothing here keeps playerCount at or below
         * maxPlayers.
         */
        public static int playerCount = 1;
        public static boolean enableChat = true;
        public static boolean enableRanking = true;
        public static boolean showTutorialHints = false;
        public static boolean autoPause = false;
        public static boolean blinkCursor = false;
        public static boolean showScore = true;
        public static boolean useMouse = false;
        public static boolean dragToMove = true;
        public static boolean showRecap = true;
        public static boolean reverseScroll = false;
        public static boolean hardMode = false;
        public static boolean classicMode = false;
        public static int fontSize = 7;
        public static int cacheSize = 256;
        public static boolean showLeaderboard = false;
        public static boolean pauseOnFocusLoss = false;
        public static boolean drawOutline = false;
        public static boolean drawGrid = false;
        public static boolean playIntro = false;
        public static boolean skipCutscenes = false;
        public static boolean lowMemory = false;
        /**
         * lastSlot starts at -1, the only negative default outside the key codes, so any reader
         * using it as an array index must first test for a negative value or the access throws.
         */
        public static int lastSlot = -1;
        public static boolean multiplayerEnabled = false;
        public static int maxPlayers = 4;
        public static boolean friendlyFire = false;
        public static boolean chatFilter = false;
        public static boolean verboseLog = false;
        public static boolean showNames = false;
        public static boolean showDamage = false;
        /**
         * difficultyLevel 6 and difficultyTier 1 are separate values; setting one does not update
         * the other.
         */
        public static int difficultyLevel = 6;
        public static boolean autoReconnect = false;
        public static boolean tipsEnabled = false;
        public static boolean showBanner = false;
        public static boolean recordReplay = false;
        public static boolean showCombo = false;
        public static int sessionTimeoutMin = 18;
        public static boolean showWelcome = true;
        public static int ammoCapacity = 10;
        public static int weaponSlots = 3;
        public static int bossTimeoutMs = 9000;
        public static int respawnDelayMs = 2000;
        /**
         * The default texture is 256 by 256, or 65536 pixels; width and height are independent, so
         * non-square sizes are allowed.
         */
        public static int textureWidth = 256;
        public static int textureHeight = 256;
        public static boolean invertMouse = false;
        public static boolean forceVsync = false;
        public static boolean showCrosshair = false;
        public static boolean playSfx = true;
        public static boolean playVoice = true;
        public static boolean dimScreen = false;
        public static boolean showSubtitles = true;
        public static boolean autoLoad = true;
        public static boolean confirmExit = true;
        public static boolean showTooltips = true;
        public static boolean useAltFont = false;
        public static boolean loopMusic = false;
        public static boolean showHealthBar = false;
        public static boolean showMap = false;
        public static boolean fastForward = false;
        public static boolean colorBlind = false;
        public static int difficultyTier = 1;
        public static boolean showFrameRate = false;
        public static boolean logPackets = false;
        public static boolean stickyKeys = false;
        public static boolean rumbleEnabled = false;
        public static boolean shakeScreen = false;
        public static boolean showChatBubbles = false;
        public static boolean teamColors = false;
        public static boolean showMinimapNames = false;
        public static boolean autoAim = true;
        public static boolean showKillFeed = false;
        public static boolean reduceMotion = false;
        public static boolean showAmmoCount = true;
        public static boolean showCompass = true;
        public static boolean showQuestLog = true;
        /**
         * hideNames and showNames are separate fields, so both can be true at once; readers decide
         * which one wins.
         */
        public static boolean hideNames = false;
        public static boolean muteVoiceChat = false;
        public static boolean saveOnExit = true;
        /**
         * Sixteen lines is the default history size, with no lower or upper bound applied here.
         */
        public static int chatHistoryLines = 16;
        public static boolean showPing = false;
        public static boolean sendAnalytics = false;
        public static boolean smoothCamera = false;
        public static boolean cameraFollows = true;
        public static boolean showDebugOverlay = false;
        public static boolean recoilEnabled = false;
        public static boolean headBob = false;
        public static boolean invertAxisX = false;
        /**
         * fogEnabled and showFog, like invertY, invertMouse and invertAxisX, are independent flags
         * with their own defaults, here true for fogEnabled and false for showFog.
         */
        public static boolean fogEnabled = true;
        public static boolean bloomEnabled = false;
        public static boolean showFootsteps = false;
        public static boolean showAltitude = false;
        public static boolean oneTapMode = false;
        public static boolean sprintToggle = false;
        public static boolean crouchToggle = false;
        public static boolean showLootNames = true;
        public static boolean askBeforeQuit = false;
        public static boolean showRespawnTimer = false;
        public static boolean showTeamScore = false;
        public static boolean showWaypoints = false;
        public static boolean showEnemyBars = false;
        public static boolean showDamageNumbers = false;
        public static boolean allowSpectate = false;
        public static boolean allowEmotes = false;
        public static boolean allowVoteKick = false;
        public static boolean allowTrade = false;
        public static boolean allowPvp = false;
        public static boolean allowBuilding = false;
        public static boolean allowDrop = false;
        public static boolean showNotifications = true;
        public static boolean showAchievements = true;
        public static boolean showQuickChat = false;
        public static boolean showTeamChat = false;
        public static boolean showWorldChat = false;
        public static boolean showMapMarkers = false;
        public static boolean autoSwitchWeapon = false;
        public static boolean pickupPrompt = true;
        public static boolean holdToAim = false;
        public static boolean showReticle = true;
        public static boolean sprintOnDoubleTap = false;
        public static boolean autoHeal = false;
        public static boolean showInventoryHints = false;
        public static boolean bunnyHop = false;
        public static boolean showPlayerList = true;
        public static boolean showServerInfo = false;
        public static boolean showRegion = false;
        public static boolean showLatency = false;
        public static boolean showPacketLoss = false;
        public static boolean compressNetwork = false;
        public static boolean encryptNetwork = false;
        public static boolean checkUpdates = false;
        public static boolean telemetryOptIn = false;
        public static boolean showCreditsScreen = true;
        public static boolean showModList = false;
        public static boolean showDeveloperMenu = false;
        public static boolean unlockAllLevels = false;
        public static boolean showIntroVideo = true;
        public static boolean showLegalText = false;
        public static boolean showSplashScreen = false;
        public static boolean showLoadingTips = false;
        public static boolean showControlsHint = true;
        public static boolean showSafeArea = false;
        public static boolean tilt = false;
        public static boolean flipImage = false;
        public static boolean showGamepadIcons = false;
        public static boolean remapKeys = false;
        public static boolean allowCheats = false;
        public static boolean allowMods = false;
        public static boolean allowScripts = false;
        public static boolean allowUserMaps = false;
        public static boolean autoSaveOnLevelEnd = true;
        public static boolean showProfilePicture = false;
        public static boolean showOnlineStatus = false;
        public static boolean showFriendsOnly = false;
        public static boolean allowInvites = true;
        /**
         * 600 is only the starting value; later writes are stored without any range check.
         */
        public static int serverPort = 600;
        public static boolean showReplayControls = false;
        public static boolean showSpeedometer = false;
        public static boolean showJoystickOverlay = false;
        public static boolean showTouchPad = false;
        public static boolean showCursorTrail = false;
        public static boolean showAimLine = false;
        public static boolean showBulletTrace = false;
        public static boolean showHitMarkers = false;
        public static boolean showKillCam = false;
        public static boolean showDeathCam = false;
        public static boolean showFreeCam = false;
        public static boolean showPhotoMode = false;
        public static boolean showUiScale = true;
        public static boolean showHudScale = true;
        public static boolean showLowHealthVignette = false;
        public static boolean showFlash = false;
        public static boolean showBlood = false;
        public static boolean showGore = false;
        public static boolean showExplosions = false;
        public static boolean showSmoke = false;
        public static boolean showDust = false;
        public static boolean showRain = false;
        public static boolean showSnow = false;
        public static boolean showFog = false;
        public static boolean showLightning = false;
        public static boolean showDayNight = false;
        public static boolean showWeatherHud = false;
        public static boolean showSeasons = false;
        public static boolean showWind = false;
        public static boolean showWater = false;
        public static boolean showReflections = false;
        public static boolean showParticles = false;
        public static boolean showTrails = false;
        public static boolean showDecals = false;
        public static boolean showGlow = false;
        /**
         * maxPacketsPerSec 4 and reconnectAttempts 2 are small positive defaults; zero or negative
         * values are accepted here too.
         */
        public static int maxPacketsPerSec = 4;
        public static int reconnectAttempts = 2;
        /**
         * showAltFont is a separate flag from useAltFont; both default to false and neither
         * follows the other.
         */
        public static boolean showAltFont = false;
        public static boolean showDeveloper = false;
        public static boolean showDebugLog = false;
}
