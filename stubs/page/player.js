// Stand-in for the player page's script at wantmymtv.org (not this project's): the page globals
// that the app calls. The database comes from database.js (the stand-in server's page input);
// the player "plays" video ids in turn by a one-second clock, with no video.
var PLAYER_VARS = {autoplay: 1, controls: 1, fs: 1, rel: 0};
var CLIP_SECONDS = 30;
var allPlaylists = {}, channelInfo = {}, currentChannel = '', databaseLoaded = false;
var TIME_MACHINE = {};
var queue = [], position = 0, unplayable = {}, stalling = {};

var player = (function () {
  var video = null, time = 0, state = -1, volume = 100, listeners = {onStateChange: [], onError: []};
  function fire(name, data) {
    listeners[name].forEach(function (fn) { try { fn({data: data}); } catch (e) { console.warn(e); } });
  }
  function setState(value) { if (state !== value) { state = value; fire('onStateChange', value); } }
  var p = {
    loadVideoById: function (id, title) {
      video = {video_id: id, title: title || id}; time = 0;
      if (unplayable[id]) { setState(-1); fire('onError', 150); }
      else if (stalling[id]) setState(3);
      else setState(1);
    },
    playVideo: function () { if (video && state === 2) setState(1); },
    pauseVideo: function () { if (state === 1) setState(2); },
    getPlayerState: function () { return state; },
    getCurrentTime: function () { return time; },
    getVideoData: function () { return video ? {video_id: video.video_id, title: video.title} : {video_id: '', title: ''}; },
    setVolume: function (value) { volume = value; },
    getVolume: function () { return volume; },
    addEventListener: function (name, fn) { if (listeners[name]) listeners[name].push(fn); }
  };
  setInterval(function () {
    if (state !== 1) return;
    time += 1;
    if (time >= CLIP_SECONDS) { setState(0); nextVideo(); }
  }, 1000);
  return p;
})();

function playCurrent() {
  if (!queue.length) return;
  if (position >= queue.length) position = 0;
  if (position < 0) position = queue.length - 1;
  player.loadVideoById(queue[position].id, queue[position].title);
}
function loadChannel(key) {
  if (!allPlaylists[key] || !allPlaylists[key].length) return;
  currentChannel = key; queue = allPlaylists[key]; position = 0; playCurrent();
}
function nextVideo() { position++; playCurrent(); }
function previousVideo() { position--; playCurrent(); }
function playYear(year) {
  allPlaylists.__year = (TIME_MACHINE[year] || []).slice();
  channelInfo.__year = {name: 'Árið ' + year};
  loadChannel('__year');
}
function getCurrentVideoUrl() {
  var id = player.getVideoData().video_id;
  return id ? 'https://www.youtube.com/watch?v=' + id : '';
}
function savedList() {
  try { return JSON.parse(localStorage.getItem('mtvRewindPlaylist') || '[]'); } catch (e) { return []; }
}
function addToPlaylist(url) {
  var match = /[?&]v=([A-Za-z0-9_-]{11})/.exec(url || '');
  if (!match) return false;
  var list = savedList(), data = player.getVideoData();
  list.push({url: url, id: match[1], title: data.video_id === match[1] ? data.title : match[1]});
  localStorage.setItem('mtvRewindPlaylist', JSON.stringify(list));
  return true;
}
function startPlaylistMode(index) {
  var list = savedList();
  if (!list.length) return;
  channelInfo.__playlist = {name: 'Minn listi'};
  currentChannel = '__playlist'; queue = list; position = Math.max(0, Math.min(index, list.length - 1)); playCurrent();
}
function playAllPlaylist() { startPlaylistMode(0); }

// The database "loads" a moment after the page starts, then the first channel plays.
setTimeout(function () {
  var db = window.PAGE_DATABASE || {}, first = null;
  Object.keys(db.channels || {}).forEach(function (key) {
    allPlaylists[key] = db.channels[key].videos || [];
    channelInfo[key] = {name: db.channels[key].name || key};
    if (first === null) first = key;
  });
  TIME_MACHINE = window.TIME_MACHINE = db.timeMachine || {};
  (db.unplayable || []).forEach(function (id) { unplayable[id] = true; });
  (db.stalling || []).forEach(function (id) { stalling[id] = true; });
  databaseLoaded = true;
  var loading = document.getElementById('loading');
  if (loading) loading.textContent = '';
  if (first !== null && PLAYER_VARS.autoplay) loadChannel(first);
}, 500);
