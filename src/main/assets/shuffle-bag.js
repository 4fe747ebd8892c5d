// Random order without repeats until every id has played, and the channel pieces that the
// channel scripts share: a channel is a catalogue of entries and a bag; the page plays a short
// queue in allPlaylists that the channel's tick keeps fed. Installing again keeps each channel's
// bag and queue.
(function () {
  function ObrevikBag(ids) { this.ids = []; this.left = []; this.last = null; this.replace(ids || []); }
  ObrevikBag.prototype.next = function () {
    if (!this.ids.length) return null;
    if (!this.left.length) {
      var left = this.ids.slice();
      for (var i = left.length - 1; i > 0; i--) { var j = Math.floor(Math.random() * (i + 1)), t = left[i]; left[i] = left[j]; left[j] = t; }
      // A new round never starts with the id that ended the last one.
      if (left.length > 1 && left[left.length - 1] === this.last) { left[left.length - 1] = left[0]; left[0] = this.last; }
      this.left = left;
    }
    return (this.last = this.left.pop());
  };
  // A new catalogue keeps this round's progress: ids already played stay played.
  ObrevikBag.prototype.replace = function (ids) {
    var fresh = {}, old = {}, i;
    for (i = 0; i < ids.length; i++) fresh[ids[i]] = true;
    for (i = 0; i < this.ids.length; i++) old[this.ids[i]] = true;
    this.left = this.left.filter(function (id) { return fresh[id]; });
    for (i = 0; i < ids.length; i++) if (!old[ids[i]] && this.left.indexOf(ids[i]) < 0) this.left.push(ids[i]);
    this.ids = ids.filter(function (id, n) { return ids.indexOf(id) === n; });
  };
  window.ObrevikBag = ObrevikBag;

  var channels = window.__obrevikChannels = window.__obrevikChannels || {};
  function valid(e) { return e && /^[A-Za-z0-9_-]{11}$/.test(e.id); }
  function pageEntry(ch, id) { var e = ch.byId[id] || {}; return {id: id, title: e.label || e.song || id}; }
  function playing(key) {
    var list = allPlaylists[key], id = currentChannel === key && typeof player !== 'undefined' && player && player.getVideoData ? player.getVideoData().video_id : null;
    for (var i = list.length - 1; id && i >= 0; i--) if (list[i].id === id) return i;
    return -1;
  }
  // Keeps at least `ahead` entries after the playing one, with an ad clip between songs while ads are on.
  function fill(ch, ahead) {
    var list = allPlaylists[ch.key], at = playing(ch.key);
    while (list.length - at - 1 < ahead) {
      var id = ch.bag.next();
      if (id === null) return;
      var last = list[list.length - 1], ad = last && !last.ad && window.obrevikAdClip ? window.obrevikAdClip() : null;
      if (ad) list.push(ad);
      list.push(pageEntry(ch, id));
    }
  }
  window.obrevikChannel = function (key, name, catalog) {
    var ch = channels[key] || (channels[key] = {key: key, bag: new ObrevikBag([])});
    ch.name = name; ch.catalog = (catalog || []).filter(valid); ch.byId = {};
    ch.catalog.forEach(function (e) { ch.byId[e.id] = e; });
    ch.bag.replace(ch.catalog.map(function (e) { return e.id; }));
    return ch;
  };
  // Puts a fresh queue for the channel into the page; false when there is nothing to play.
  window.obrevikChannelQueue = function (key) {
    var ch = channels[key];
    if (!ch || !ch.catalog.length || typeof allPlaylists === 'undefined') return false;
    channelInfo[key] = {name: ch.name}; allPlaylists[key] = []; fill(ch, 3);
    return true;
  };
  window.obrevikChannelItems = function (key) {
    var ch = channels[key];
    return ch ? ch.catalog.map(function (e) {
      return {label: e.label || e.song || e.id, cmd: 'window.obrevikChannelPlay(' + JSON.stringify(key) + ',' + JSON.stringify(e.id) + ');'};
    }) : [];
  };
  window.obrevikChannelStart = function (key) {
    if (!window.obrevikChannelQueue(key)) return [];
    loadChannel(key);
    return window.obrevikChannelItems(key);
  };
  // Plays one entry of the channel next, then the channel goes on from its bag.
  window.obrevikChannelPlay = function (key, id) {
    var ch = channels[key];
    if (!ch || !ch.byId[id]) return;
    if (currentChannel !== key || !allPlaylists[key]) window.obrevikChannelStart(key);
    allPlaylists[key].splice(playing(key) + 1, 0, pageEntry(ch, id));
    nextVideo();
  };
  window.obrevikChannelTick = function (key) {
    var ch = channels[key];
    if (ch && typeof allPlaylists !== 'undefined' && currentChannel === key && allPlaylists[key]) fill(ch, 2);
  };
  // One channel script: obrevikStartX, obrevikXItems, obrevikUpdateX and obrevikXTick over the catalogue in window[catalogName].
  window.obrevikDefineChannel = function (x, key, name, catalogName) {
    window.obrevikChannel(key, name, window[catalogName]);
    window['obrevikStart' + x] = function () { return window.obrevikChannelStart(key); };
    window['obrevik' + x + 'Items'] = function () { return window.obrevikChannelItems(key); };
    window['obrevikUpdate' + x] = function (list) { window[catalogName] = list; window.obrevikChannel(key, name, list); };
    window['obrevik' + x + 'Tick'] = function () { window.obrevikChannelTick(key); };
  };
})();
