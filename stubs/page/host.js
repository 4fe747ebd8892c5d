// Stand-in for the WebView's page environment under Robolectric: window, a small document built
// from the page's markup, localStorage and console. Timers and storage come from RhinoWebView.
var window = this, self = this;
(function () {
  function Element(tag) {
    this.tagName = tag.toUpperCase(); this.children = []; this.parentNode = null;
    this.id = ''; this.className = ''; this.textContent = ''; this.style = {}; this.attributes = {};
  }
  Element.prototype.appendChild = function (child) {
    if (child.parentNode) child.parentNode.removeChild(child);
    child.parentNode = this; this.children.push(child); return child;
  };
  Element.prototype.removeChild = function (child) {
    var i = this.children.indexOf(child);
    if (i >= 0) { this.children.splice(i, 1); child.parentNode = null; }
    return child;
  };
  Element.prototype.remove = function () { if (this.parentNode) this.parentNode.removeChild(this); };
  Element.prototype.setAttribute = function (name, value) {
    value = String(value); this.attributes[name] = value;
    if (name === 'id') this.id = value;
    if (name === 'class') this.className = value;
  };
  Element.prototype.getAttribute = function (name) {
    return name === 'id' ? this.id : name === 'class' ? this.className : this.attributes.hasOwnProperty(name) ? this.attributes[name] : null;
  };
  // Simple selectors only: tag, #id and .class parts, comma-separated.
  Element.prototype.matches = function (selectors) {
    var el = this;
    return selectors.split(',').some(function (s) {
      var m = /^([a-z0-9]*)(#[\w-]+)?((?:\.[\w-]+)*)$/i.exec(s.trim());
      if (!m) return false;
      if (m[1] && m[1].toUpperCase() !== el.tagName) return false;
      if (m[2] && m[2].substring(1) !== el.id) return false;
      var classes = ' ' + el.className + ' ';
      return m[3].split('.').slice(1).every(function (c) { return classes.indexOf(' ' + c + ' ') >= 0; });
    });
  };
  function walk(el, fn) { el.children.slice().forEach(function (c) { fn(c); walk(c, fn); }); }
  Element.prototype.querySelectorAll = function (selectors) {
    var out = []; walk(this, function (c) { if (c.matches(selectors)) out.push(c); }); return out;
  };
  Element.prototype.querySelector = function (selectors) { return this.querySelectorAll(selectors)[0] || null; };

  var html = new Element('html'), head = new Element('head'), body = new Element('body');
  html.appendChild(head); html.appendChild(body);
  window.document = {
    documentElement: html, head: head, body: body, readyState: 'complete',
    createElement: function (tag) { return new Element(tag); },
    getElementById: function (id) { var found = null; walk(html, function (c) { if (!found && c.id === id) found = c; }); return found; },
    querySelectorAll: function (s) { return html.querySelectorAll(s); },
    querySelector: function (s) { return html.querySelector(s); },
    addEventListener: function () {}
  };
  window.addEventListener = function () {};
  window.location = {href: __pageUrl, hostname: __pageUrl.replace(/^[a-z]+:\/\/([^\/:]+).*$/, '$1')};

  // Builds the element tree from the markup: the body's tags with their id and class.
  window.__hostLoadHtml = function (markup) {
    var stack = [body], inBody = false, tag = /<(\/?)([a-z][a-z0-9]*)([^>]*)>/gi, m;
    var empty = {meta: 1, link: 1, br: 1, img: 1, input: 1, hr: 1};
    while ((m = tag.exec(markup)) !== null) {
      var name = m[2].toLowerCase();
      if (name === 'body') { inBody = !m[1]; continue; }
      if (!inBody || name === 'script') continue;
      if (m[1]) { if (stack.length > 1) stack.pop(); continue; }
      var el = new Element(name), attr = /([a-z-]+)="([^"]*)"/gi, a;
      while ((a = attr.exec(m[3])) !== null) el.setAttribute(a[1].toLowerCase(), a[2]);
      stack[stack.length - 1].appendChild(el);
      if (!empty[name] && !/\/$/.test(m[3])) stack.push(el);
    }
  };

  window.localStorage = {
    getItem: function (key) { return __storage('get', String(key)); },
    setItem: function (key, value) { __storage('set', String(key), String(value)); },
    removeItem: function (key) { __storage('remove', String(key)); }
  };
  function line(args) { return Array.prototype.map.call(args, function (a) { return a instanceof Error || (a && a.message) ? String(a) : typeof a === 'object' ? JSON.stringify(a) : String(a); }).join(' '); }
  window.console = {
    log: function () { __console('log', line(arguments)); },
    info: function () { __console('info', line(arguments)); },
    warn: function () { __console('warn', line(arguments)); },
    error: function () { __console('error', line(arguments)); }
  };
})();
