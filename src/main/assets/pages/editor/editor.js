// The editor page in its plainest form: it takes the launched or opened file, shows it by kind
// (text to edit, a PDF's pages, a photo, anything else by name and kind), and saves, prints,
// shares and opens files through the cabinHost bridge.
'use strict';
const apps = {docx: 'Documents', xlsx: 'Spreadsheets', slides: 'Presentations', diagram: 'Diagrams',
  photo: 'Photos', video: 'Video', pdf: 'PDF', text: 'Text'};
const $ = (id) => document.getElementById(id);
let open = null;
let unsaved = false;

const bytesOf = (base64) => Uint8Array.from(atob(base64), (c) => c.charCodeAt(0));
function base64Of(bytes) {
  let text = '';
  for (let i = 0; i < bytes.length; i += 0x8000) text += String.fromCharCode(...bytes.subarray(i, i + 0x8000));
  return btoa(text);
}
const picture = (bytes, type) => {
  const image = document.createElement('img');
  image.src = URL.createObjectURL(new Blob([bytes], {type}));
  $('pictures').append(image);
};
const tell = (status) => { $('notice').textContent = ['ok', 'cancelled'].includes(status) ? '' : `That did not work (${status}).`; };

function title() {
  if (!open) return;
  document.title = `${unsaved ? '\u2022 ' : ''}${open.name} \u2013 Cabin ${apps[open.kind] || open.kind}`;
}

// A photo comes inline, or staged for reading in chunks.
async function photoBytes(answer) {
  if (answer.data) return bytesOf(answer.data);
  const parts = [];
  for (let offset = 0; offset < answer.photoBytes;) {
    const chunk = await cabin.call('cabinFile.readPhotoChunk', answer.photoTransfer, offset);
    if (chunk.status !== 'ok') throw Error(chunk.status);
    parts.push(bytesOf(chunk.data));
    offset = chunk.next;
  }
  return new Uint8Array(await new Blob(parts).arrayBuffer());
}

async function show(answer) {
  tell(answer.status);
  if (answer.status !== 'ok') return;
  open = answer;
  unsaved = false;
  $('pictures').replaceChildren();
  $('text').hidden = true;
  $('about').textContent = `${answer.name} (${apps[answer.kind] || answer.kind})`;
  if (answer.kind === 'text') {
    // A linked file, too large to hold, shows its first part.
    const part = answer.linked ? await cabin.call('cabinFile.read', 0, 4194304) : answer;
    if (part.status === 'ok') {
      $('text').value = new TextDecoder().decode(bytesOf(part.data));
      $('text').readOnly = answer.readOnly;
      $('text').hidden = false;
    } else tell(part.status);
  } else if (answer.kind === 'pdf') {
    const status = (await cabin.call('cabinPdf.load', answer.data)).status;
    tell(status);
    for (let page = 0; status === 'ok' && page < 500; page++) {
      const drawn = await cabin.call('cabinPdf.render', page, 800, 1035);
      if (drawn.status !== 'ok') break;
      picture(bytesOf(drawn.png), 'image/png');
    }
  } else if (answer.kind === 'photo' && answer.format !== 'cabinphoto') {
    const shown = answer.format === 'heic' ? await cabin.call('cabinFile.decodeGrantedHeic') : answer;
    if (shown.status === 'ok') picture(await photoBytes(shown), answer.format === 'heic' ? 'image/png' : `image/${answer.format}`);
    else tell(shown.status);
  }
  $('save').disabled = answer.readOnly || answer.sourceOnly || answer.kind !== 'text';
  // A source-only photo is not saved as itself.
  $('save-as').disabled = !answer.data || (answer.kind === 'photo' && answer.sourceOnly);
  $('print').disabled = false;
  $('share').disabled = false;
  title();
}

// The text as edited, or the file's own bytes.
const current = () => open.kind === 'text' && !open.linked ? base64Of(new TextEncoder().encode($('text').value)) : open.data;

async function print() {
  if (!open) return;
  const answer = open.kind === 'pdf' && open.data ?
    await cabin.call('cabinEditor.printPdf', open.name, open.data) :
    await cabin.call('cabinEditor.print', open.name);
  tell(answer.status);
}

// A PDF is shared as its data, anything else as the page on an A4 sheet (in CSS pixels).
async function share() {
  const answer = open.kind === 'pdf' && open.data ?
    await cabin.call('cabinEditor.sharePdf', open.name, open.data) :
    await cabin.call('cabinEditor.sharePrint', open.name, 794, 1123);
  tell(answer.status);
}

$('text').addEventListener('input', () => { unsaved = true; title(); });
$('open').addEventListener('click', async () => {
  const answer = await cabin.call('cabinFile.open', false, '');
  $('open-as-text').hidden = !answer.asText;
  show(answer);
});
$('open-as-text').addEventListener('click', async () => {
  $('open-as-text').hidden = true;
  show(await cabin.call('cabinFile.openOffered'));
});
$('save').addEventListener('click', async () => {
  const answer = await cabin.call('cabinFile.save', current());
  tell(answer.status);
  if (answer.status === 'ok') { unsaved = false; title(); }
});
$('save-as').addEventListener('click', async () => {
  const answer = await cabin.call('cabinFile.saveAs', open.format, current());
  tell(answer.status);
  if (answer.status !== 'ok') return;
  // The written file is the open one now, and it can be saved.
  open.name = answer.name;
  $('text').readOnly = false;
  $('save').disabled = open.kind !== 'text';
  unsaved = false;
  title();
});
$('print').addEventListener('click', print);
$('share').addEventListener('click', share);
$('safe-meet').addEventListener('click', async () => tell((await cabin.call('cabinEditor.openSafeMeet')).status));
$('new-tab').addEventListener('click', async () => tell((await cabin.call('cabinFile.toNewTab')).status));

// What the app asks of the page: Back, a reload of the document, and the menu's Print.
globalThis.cabinHostBack = () => false;
globalThis.cabinReloadDocument = async () => show(await cabin.call('cabinFile.reload'));
globalThis.cabinHostRequestDocumentPrint = print;
globalThis.chrome = Object.assign(globalThis.chrome || {}, {send: (message, args) => cabin.send(message, ...(args || []))});

// Every load asks for a launched file, as Back and Forward relaunch a website's PDF at the root.
cabin.call('cabinFile.openLaunched').then((answer) => {
  history.replaceState(null, '', location.pathname);
  if (answer.status !== 'no-launch') show(answer);
});
