// The channel lists from the lists server (window.OBREVIK_LISTS): each list is a page channel fed
// from its bag; a list marked "ads" holds ad clips, one of which plays between songs of the app's
// channels while ads are on. hideOwn names own channels ("iceland", "christmas") to leave out.
(function () {
  var PREFIX = '__obrevik_list_';
  var state = window.__obrevikLists = window.__obrevikLists || {ads: false, keys: [], adBag: new ObrevikBag([])};
  function doc() { var d = window.OBREVIK_LISTS; return d && d.format === 1 && d.lists instanceof Array ? d : null; }
  function ready() { return typeof allPlaylists !== 'undefined' && typeof channelInfo !== 'undefined'; }
  window.obrevikInstallLists = function () {
    var d = doc(), ads = [], keys = [];
    (d ? d.lists : []).forEach(function (list, i) {
      if (list.ads) { ads = ads.concat(list.ids); return; }
      var key = PREFIX + i, name = list.name || ('Listi ' + (i + 1));
      window.obrevikChannel(key, name, list.ids.map(function (id, n) { return {id: id, label: name + ' · ' + (n + 1)}; }));
      keys.push(key);
    });
    state.keys = keys; state.adBag.replace(ads);
    window.obrevikListsTick();
  };
  window.obrevikUpdateLists = function (d) {
    var old = state.keys;
    window.OBREVIK_LISTS = d;
    old.forEach(function (key) {
      delete window.__obrevikChannels[key];
      if (ready()) { delete allPlaylists[key]; delete channelInfo[key]; }
    });
    state.keys = [];
    window.obrevikInstallLists();
  };
  // Puts back the list channels that the page dropped, and feeds the one playing.
  window.obrevikListsTick = function () {
    if (!ready()) return;
    state.keys.forEach(function (key) {
      if (!allPlaylists[key]) window.obrevikChannelQueue(key);
      window.obrevikChannelTick(key);
    });
  };
  window.obrevikAdClip = function () {
    var id = state.ads ? state.adBag.next() : null;
    return id === null ? null : {id: id, title: 'Auglýsing', ad: true};
  };
  // Turning ads off also takes the ad clips out of every queue; the playing one finishes.
  window.obrevikSetAds = function (on) {
    state.ads = !!on;
    if (state.ads || !ready()) return;
    Object.keys(window.__obrevikChannels || {}).forEach(function (key) {
      var list = allPlaylists[key], id = typeof player !== 'undefined' && player && player.getVideoData ? player.getVideoData().video_id : null;
      if (!list) return;
      for (var i = list.length - 1; i >= 0; i--) {
        if (!list[i].ad) continue;
        if (currentChannel === key && list[i].id === id) break;
        list.splice(i, 1);
      }
    });
  };
  window.obrevikChannelMenu = function () {
    if (typeof databaseLoaded === 'undefined' || !databaseLoaded || !ready()) return [];
    var d = doc(), hide = d && d.hideOwn instanceof Array ? d.hideOwn : [];
    var menu = [{label: 'Hafið after Dark', cmd: 'obrevik-native:afterDark'}];
    if (hide.indexOf('iceland') < 0) menu.push({label: 'Íslenskt — Obrevik mtv', cmd: 'window.obrevikStartIceland();'});
    if (hide.indexOf('christmas') < 0) menu.push({label: '🎅 Jólin — Obrevik mtv', cmd: 'window.obrevikStartChristmas();'});
    state.keys.forEach(function (key) {
      var ch = window.__obrevikChannels[key];
      if (ch && ch.catalog.length) menu.push({label: ch.name, cmd: 'window.obrevikChannelStart(' + JSON.stringify(key) + ');'});
    });
    return menu.concat(Object.keys(allPlaylists).filter(function (k) {
      return k.indexOf('__') !== 0 && allPlaylists[k] && allPlaylists[k].length;
    }).map(function (k) {
      return {label: (channelInfo[k] && channelInfo[k].name) || k, cmd: 'loadChannel(' + JSON.stringify(k) + ');'};
    }));
  };
})();
