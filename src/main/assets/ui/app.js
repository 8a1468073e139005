'use strict';
// The page speaks to the native side only through OmniTransport: {id, plugin, method, args} out,
// {id, value} or {id, error} back through window.omniReceive or OmniTransport.onmessage.
const SESSION_KEY = 'omniplayer.native.session';
const pending = new Map();
let nextId = 1;
let imageRequest = 0;
const $ = id => document.getElementById(id);

function receive(text) {
  const reply = JSON.parse(text);
  const waiting = pending.get(reply.id);
  if (!waiting) return;
  pending.delete(reply.id);
  if (reply.error) waiting.reject(reply.error);
  else waiting.resolve(reply.value);
}
window.omniReceive = receive;
try { OmniTransport.onmessage = event => receive(event.data); } catch (ignored) {}

function call(plugin, method, args) {
  const id = nextId++;
  const promise = new Promise((resolve, reject) => pending.set(id, {resolve, reject}));
  promise.id = id;
  OmniTransport.postMessage(JSON.stringify({id, plugin, method, args: args || {}}));
  return promise;
}

// One list request per slot: a newer one cancels the one still pending, whose reply is ignored.
const slots = {};
function list(slot, method, args) {
  $('error').textContent = '';
  const old = slots[slot];
  if (old && pending.delete(old.id)) OmniTransport.postMessage(JSON.stringify({id: old.id, plugin: 'cancel'}));
  return slots[slot] = call('provider', method, args);
}

function fail(error) {
  $('error').textContent = error && error.message ? error.message : String(error);
  if (error && error.code === 'session') signedOut();
}

function element(tag, text, attributes) {
  const node = document.createElement(tag);
  if (text) node.textContent = text;
  Object.assign(node, attributes || {});
  return node;
}

function image(path, size) {
  if (!path) return element('span');
  const request = 'img-' + (++imageRequest);
  return element('img', '', {src: path + '?size=' + size + '&request=' + request, alt: ''});
}

// When a list is replaced, its images still loading are cancelled natively.
function replaceList(container) {
  for (const img of container.querySelectorAll('img')) {
    if (!img.complete) call('app', 'cancelArtwork', {request: new URL(img.src).searchParams.get('request')});
  }
  container.textContent = '';
}

function item(name, picture, size, action) {
  const button = element('button', '', {className: 'item'});
  button.append(image(picture, size), element('span', name));
  button.addEventListener('click', action);
  return button;
}

function clock(ms) { return new Date(ms).toLocaleTimeString([], {hour: '2-digit', minute: '2-digit'}); }

// Account
async function start() {
  try {
    const sessionId = await call('keystore', 'get', {key: SESSION_KEY});
    if (sessionId) {
      await call('provider', 'restore', {sessionId});
      return signedIn();
    }
  } catch (error) { fail(error); }
  signedOut();
}

function signedOut() {
  $('signIn').hidden = false;
  $('signOut').hidden = $('reload').hidden = $('sections').hidden = true;
  $('account').textContent = '';
  closePlayer();
  $('content').textContent = '';
}

async function signedIn() {
  $('error').textContent = '';
  $('signIn').hidden = true;
  $('signOut').hidden = $('reload').hidden = $('sections').hidden = false;
  try {
    const account = (await call('provider', 'account')).account;
    $('account').textContent = account.username + ' · ' + account.status
        + (account.expiresAt ? ' · expires ' + account.expiresAt.slice(0, 10) : '')
        + ' · connections ' + account.activeConnections + '/' + account.maxConnections;
  } catch (error) { fail(error); }
  show('live');
}

$('signIn').addEventListener('click', () => call('provider', 'signIn').then(signedIn, fail));
$('signOut').addEventListener('click', () => call('provider', 'signOut').then(signedOut, fail));
$('reload').addEventListener('click', () => {
  call('app', 'clearArtwork');
  $('content').textContent = '';
  show(current);
});

// Sections
let current = 'live';
let liveChannels = [];
for (const button of document.querySelectorAll('#sections button')) {
  button.addEventListener('click', () => show(button.dataset.section));
}

function show(section) {
  current = section;
  $('error').textContent = '';
  for (const button of document.querySelectorAll('#sections button')) {
    button.classList.toggle('selected', button.dataset.section === section);
  }
  replaceList($('content'));
  ({live: showLive, movies: showMovies, series: showSeries, guide: showGuide, search: showSearch})[section]();
}

// A category filter, a search box, an optional sort, a list and a More button. Returns the rows
// the list shows, kept current as it loads.
function browser(categoriesMethod, method, render, sorts) {
  const content = $('content');
  const categories = element('select', '', {});
  categories.append(element('option', 'All categories', {value: ''}));
  const search = element('input', '', {type: 'search', placeholder: 'Search'});
  const sort = element('select');
  for (const [value, label] of sorts || []) sort.append(element('option', label, {value}));
  const items = element('div', '', {className: 'list'});
  const more = element('button', 'More', {hidden: true});
  const details = element('div');
  content.append(categories, search);
  if (sorts) content.append(sort);
  content.append(details, items, more);
  let page = 1;
  const rows = [];
  const load = replace => {
    if (replace) { page = 1; replaceList(items); rows.length = 0; }
    const args = {categoryId: categories.value, search: search.value, page, limit: 30};
    if (sorts) args.sort = sort.value;
    list(method, method, args).then(result => {
      for (const row of result.items) {
        rows.push(row);
        items.append(render(row, details));
      }
      more.hidden = !result.hasMore;
    }, fail);
  };
  call('provider', categoriesMethod).then(result => {
    for (const category of result.categories || result) {
      categories.append(element('option', category.name, {value: category.id}));
    }
  }, fail);
  categories.addEventListener('change', () => load(true));
  sort.addEventListener('change', () => load(true));
  search.addEventListener('input', () => load(true));
  more.addEventListener('click', () => { page++; load(false); });
  load(true);
  return rows;
}

function showLive() {
  liveChannels = browser('liveCategories', 'liveChannels', (channel, details) => {
    return item(channel.name, channel.logo, 240, () => {
      details.className = 'details';
      details.textContent = '';
      const play = element('button', 'Play ' + channel.name);
      play.addEventListener('click', () => playTarget({kind: 'live', id: channel.id}));
      details.append(element('h2', channel.name), play);
      list('epg', 'epg', {streamIds: [channel.id]}).then(listings => {
        for (const programme of listings[channel.id] || []) {
          details.append(element('p', clock(programme.start) + ' ' + programme.title, {className: 'programme'}));
        }
      }, fail);
    });
  });
}

function showMovies() {
  browser('vodCategories', 'vod', (movie, details) => item(movie.name, movie.poster, 420, () => {
    list('vodDetails', 'vodDetails', {id: movie.id}).then(info => {
      details.className = 'details';
      details.textContent = '';
      const play = element('button', 'Play');
      play.addEventListener('click', () => playTarget({kind: 'movie', id: info.id, ext: info.ext}));
      details.append(image(info.poster, 420), element('h2', info.title),
          element('p', [info.year, info.duration, info.genre, info.rating].filter(Boolean).join(' · ')),
          element('p', info.plot), element('p', info.director ? 'Director: ' + info.director : ''),
          element('p', info.cast ? 'Cast: ' + info.cast : ''), play);
      play.focus();
    }, fail);
  }), [['added', 'Newest'], ['rating', 'Rating'], ['name', 'Name']]);
}

function showSeries() {
  browser('seriesCategories', 'series', (series, details) => item(series.name, series.poster, 420, () => openSeries(series, details)));
}

function openSeries(series, details) {
  list('seriesDetails', 'seriesDetails', {id: series.id}).then(info => {
    details.className = 'details';
    details.textContent = '';
    details.append(element('h2', info.title), element('p', info.plot));
    for (const season of info.seasons) {
      details.append(element('h3', 'Season ' + season.number));
      for (const episode of season.episodes) {
        const play = element('button', episode.number + '. ' + episode.title);
        play.addEventListener('click', () => playTarget({kind: 'episode', id: episode.id, ext: episode.ext, seriesId: info.id}));
        details.append(play);
      }
    }
  }, fail);
}

async function showGuide() {
  const content = $('content');
  const day = element('select');
  day.append(element('option', 'Today', {value: '0'}), element('option', 'Tomorrow', {value: '1'}));
  const refresh = element('button', 'Refresh guide');
  const grid = element('div');
  content.append(day, refresh, grid);
  if (!liveChannels.length) {
    try { liveChannels = (await list('liveChannels', 'liveChannels', {page: 1, limit: 40})).items; }
    catch (error) { return fail(error); }
  }
  const load = () => {
    const start = new Date();
    start.setHours(0, 0, 0, 0);
    const args = {channels: liveChannels.slice(0, 40).map(c => ({streamId: c.id, epgId: c.epgId, name: c.name})),
      dayStart: start.getTime() + Number(day.value) * 86400000};
    list('guide', 'guide', args).then(guide => {
      grid.textContent = '';
      for (const channel of liveChannels.slice(0, 40)) {
        const row = element('div', '', {className: 'details'});
        const play = element('button', channel.name);
        play.addEventListener('click', () => playTarget({kind: 'live', id: channel.id}));
        row.append(play);
        for (const programme of guide.listings[channel.id] || []) {
          row.append(element('span', ' ' + clock(programme.start) + ' ' + programme.title + ' ·'));
        }
        grid.append(row);
      }
    }, fail);
  };
  day.addEventListener('change', load);
  refresh.addEventListener('click', () => call('provider', 'refreshGuide').then(load, fail));
  load();
}

function showSearch() {
  const content = $('content');
  const query = element('input', '', {type: 'search', placeholder: 'Search live, movies and series'});
  const details = element('div');
  const results = element('div');
  content.append(query, details, results);
  query.addEventListener('input', () => list('search', 'search', {query: query.value}).then(found => {
    replaceList(results);
    const sections = [['Live', found.live, c => item(c.name, c.logo, 240, () => playTarget({kind: 'live', id: c.id}))],
      ['Movies', found.movies, m => item(m.name, m.poster, 240, () => playTarget({kind: 'movie', id: m.id, ext: m.ext}))],
      ['Series', found.series, s => item(s.name, s.poster, 240, () => openSeries(s, details))]];
    for (const [title, rows, render] of sections) {
      const row = element('div', '', {className: 'list'});
      for (const value of rows) row.append(render(value));
      results.append(element('h2', title), row);
    }
  }, fail));
  query.focus();
}

// Player
let playing = null;
let snapshot = {};
let poller = null;
let lastPosition = 0;

async function playTarget(target, startAt) {
  playing = target;
  lastPosition = startAt || 0;
  $('error').textContent = '';
  $('player').hidden = false;
  document.documentElement.classList.add('playing');
  $('retry').hidden = true;
  $('message').textContent = '';
  try {
    const stream = await call('provider', 'stream', Object.assign({refresh: startAt !== undefined}, target));
    await call('libvlc', 'play', {handle: stream.handle, startAt: startAt || 0,
      hardwareDecoding: $('hardware').checked, bufferMs: Number($('buffer').value)});
  } catch (error) {
    closePlayer();
    return fail(error);
  }
  clearInterval(poller);
  poller = setInterval(poll, 1000);
  $('pause').focus();
}

function tracks(select, values, off) {
  const chosen = values.find(track => track.enabled);
  const options = (off ? [{id: 'off', label: 'Off'}] : []).concat(values);
  if (select.options.length !== options.length) {
    select.textContent = '';
    for (const track of options) select.append(element('option', track.label || track.id, {value: track.id}));
  }
  select.value = chosen ? chosen.id : (off ? 'off' : select.value);
}

function time(seconds) {
  const s = Math.floor(seconds || 0);
  const two = n => String(n).padStart(2, '0');
  return s < 3600 ? Math.floor(s / 60) + ':' + two(s % 60)
      : Math.floor(s / 3600) + ':' + two(Math.floor(s / 60) % 60) + ':' + two(s % 60);
}

function poll() {
  call('libvlc', 'snapshot').then(value => {
    if (value.state === 'idle') return closePlayer();
    snapshot = value;
    if (value.state !== 'error') lastPosition = value.position;
    $('state').textContent = value.state;
    $('time').textContent = time(value.position) + (value.duration ? ' / ' + time(value.duration) : '');
    $('message').textContent = value.message || '';
    $('pause').textContent = value.state === 'paused' ? 'Resume' : 'Pause';
    $('retry').hidden = value.state !== 'error';
    tracks($('audio'), value.audioTracks || [], false);
    tracks($('subtitles'), value.subtitleTracks || [], true);
  }, fail);
}

function command(method, args) { return call('libvlc', method, args).catch(fail); }

function closePlayer() {
  clearInterval(poller);
  playing = null;
  $('player').hidden = true;
  document.documentElement.classList.remove('playing');
}

function togglePause() { command(snapshot.state === 'paused' ? 'resume' : 'pause').then(poll); }
$('pause').addEventListener('click', togglePause);
$('back10').addEventListener('click', () => command('seek', {seconds: Math.max(0, (snapshot.position || 0) - 10)}));
$('forward10').addEventListener('click', () => command('seek', {seconds: (snapshot.position || 0) + 10}));
$('stop').addEventListener('click', () => command('stop').then(closePlayer));
$('retry').addEventListener('click', () => playTarget(playing, lastPosition));
$('volume').addEventListener('change', () => command('setVolume', {volume: Number($('volume').value)}));
$('audio').addEventListener('change', () => command('setAudioTrack', {id: $('audio').value}));
$('subtitles').addEventListener('change', () => command('setSubtitleTrack', {id: $('subtitles').value}));
$('aspect').addEventListener('change', () => command('setAspect', {aspect: $('aspect').value}));
let fullscreen = true;
$('fullscreen').addEventListener('click', () => {
  fullscreen = !fullscreen;
  command(fullscreen ? 'enterFullscreen' : 'exitFullscreen');
  $('fullscreen').textContent = fullscreen ? 'Full screen off' : 'Full screen on';
});

// Back arrives as Escape while a stream is set; play/pause arrives as MediaPlayPause.
window.addEventListener('keydown', event => {
  if (!playing) return;
  if (event.key === 'Escape') command('stop').then(closePlayer);
  else if (event.key === 'MediaPlayPause') togglePause();
});

start();
