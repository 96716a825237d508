// unix platform: each login that unix.gsl scans becomes one GEM event; the host logged on to is
// platform and target, the host logged on from is the origin.
key PlatformRefKey(platformtype, platformname)
key ObjectRefKey(objecttype, objectpath, objectname)
key SourceRefKey(realname, logonname)
key StreamRefKey(description)
key DetailKey(from)
initial final state Login
  platformtype := "unix"
  platformname := Login.host
  platform := GetPlatform(PlatformRefKey)
  target := GetTarget(PlatformRefKey)
  from := Login.from
  platformname := from
  origin := GetOrigin(PlatformRefKey)
  objecttype := "service"
  objectpath := Login.host
  objectname := "sshd"
  object := GetObject(ObjectRefKey)
  logonname := Login.user
  realname := Login.user
  source := GetSource(SourceRefKey)
  description := "unix logins"
  stream := GetStream(StreamRefKey)
  eventmainclass := "Logon"
  if Login.platformevent eq "LoginOK" then
    eventclass := "Logon"
    successclass := "Success"
  else
    eventclass := "Logon failed"
    successclass := "Failure"
  endif
  chunk := Login
  eventtimestamp := Login.platformeventtime
  GetEvent(DetailKey)
endstate
