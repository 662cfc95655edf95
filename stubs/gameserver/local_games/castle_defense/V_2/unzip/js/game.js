var gameVersion = 2;
