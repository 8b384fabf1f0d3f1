package app.vocab

/** An avatar the user can pick: its id ("avatar 3", what ScoreStore keeps) and its image name ("avatar_3"). */
class AvatarItem(val avatarId: String, val imageName: String)
