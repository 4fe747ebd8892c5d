// Document-start script for YouTube frames: hides end cards, end screens and suggestions.
(function () {
  if (window.__obrevikEndcards) return;
  window.__obrevikEndcards = true;
  var css = '.ytp-ce-element,.ytp-cards-teaser,.ytp-cards-button,.ytp-endscreen-content,.ytp-endscreen-previous,'
    + '.ytp-endscreen-next,.html5-endscreen,.videowall-endscreen,.ytp-autonav-endscreen-countdown-overlay,'
    + '.ytp-pause-overlay,.ytp-suggestion-set{display:none!important}';
  function install() {
    var root = document.head || document.documentElement;
    if (!root || document.getElementById('obrevik-endcards')) return !!root;
    var style = document.createElement('style');
    style.id = 'obrevik-endcards'; style.textContent = css; root.appendChild(style);
    return true;
  }
  if (!install()) document.addEventListener('DOMContentLoaded', install);
})();
